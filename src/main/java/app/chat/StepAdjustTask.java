/*
 * Runnable that passes ProtectionBpsConsumer the value base moved one step of 25: mode 0 steps
 * down, any other mode steps up.
 */
package app.chat;

/** 按 25 的步长增减数值 */
public final class StepAdjustTask implements Runnable {
    public final ProtectionBpsConsumer consumer;
    public final int base;
    public final int mode;
    public StepAdjustTask(ProtectionBpsConsumer consumer, int base, int mode) { this.mode = mode; this.consumer = consumer; this.base = base; }

    @Override public void run() {
        switch (mode) {
            // Floored at 1, so base 10 gives max(1, -15) = 1.
            case 0: consumer.accept(Math.max(1, base - 25)); break;
            // No upper bound: base 100 gives 125.
            default: consumer.accept(base + 25); break;
        }
    }
}
