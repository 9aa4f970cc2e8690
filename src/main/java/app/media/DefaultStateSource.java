/*
 * Implements CameraStateSource with fixed answers: getCurrentState and getTargetState return the
 * same PresetState.DEFAULT future, so current and target state never differ and nothing is
 * queried.
 */
package app.media;

import app.capture.CameraStateSource;
import app.futures.PresetState;

import com.google.common.util.concurrent.ListenableFuture;

public final class DefaultStateSource implements CameraStateSource {
    @Override // app.capture.CameraStateSource
    public final ListenableFuture getCurrentState() {
        return PresetState.DEFAULT;
    }

    @Override // app.capture.CameraStateSource
    public final ListenableFuture getTargetState() {
        return PresetState.DEFAULT;
    }
}
