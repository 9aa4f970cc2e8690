package app.media;

import java.util.concurrent.Executor;

/**
 * A source whose callbacks run directly or on a given executor.
 */
public interface ListenableSource {
    void addCallback(ResultCallback resultCallback);

    void addCallbackOnExecutor(Executor executor, ResultCallback resultCallback);

    l2.a_2 getFuture();
}
