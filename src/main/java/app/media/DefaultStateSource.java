package app.media;

import app.capture.CameraStateSource;
import app.futures.PresetState;

/**
 * Current and target state are the same preset default, so they never differ.
 */
public final class DefaultStateSource implements CameraStateSource {
    @Override // app.capture.CameraStateSource
    public final l2.a_2 getCurrentState() {
        return PresetState.DEFAULT;
    }

    @Override // app.capture.CameraStateSource
    public final l2.a_2 getTargetState() {
        return PresetState.DEFAULT;
    }
}
