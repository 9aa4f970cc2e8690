/*
 * Runnable that passes a stored int to a stored IntConsumer when run. All three branches make the
 * same call, so kind does not change behaviour.
 */
package app.chat;

import java.util.function.IntConsumer;

public final class IntConsumerTask implements Runnable {
    public final int kind;
    public final IntConsumer consumer;
    public final int value;

    /**
     * The arguments come in the order consumer, value, kind.
     */
    public IntConsumerTask(IntConsumer intConsumer, int value, int kind) {
        this.kind = kind;
        this.consumer = intConsumer;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.consumer.accept(this.value);
                break;
            case 1:
                this.consumer.accept(this.value);
                break;
            default:
                this.consumer.accept(this.value);
                break;
        }
    }
}
