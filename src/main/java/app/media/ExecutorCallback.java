/*
 * Pairs an Executor with a ResultCallback in two final fields; TaskRunnable's selector 0 branch
 * reads only the callback.
 */
package app.media;

import java.util.concurrent.Executor;

public final class ExecutorCallback {
    public final Executor executor;
    public final ResultCallback callback;

    public ExecutorCallback(Executor executor, ResultCallback resultCallback) {
        this.executor = executor;
        this.callback = resultCallback;
    }
}
