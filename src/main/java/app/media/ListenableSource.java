/*
 * Declares a source that hands out its ListenableFuture and accepts ResultCallbacks, either alone
 * or paired with an Executor.
 */
package app.media;

import java.util.concurrent.Executor;

import com.google.common.util.concurrent.ListenableFuture;

public interface ListenableSource {
    void addCallback(ResultCallback resultCallback);

    void addCallbackOnExecutor(Executor executor, ResultCallback resultCallback);

    ListenableFuture getFuture();
}
