/*
 * Capture callback whose overridden events each switch on kind with no cases, so every
 * notification is ignored whatever the kind, and its private handlers have empty bodies.
 */
package app.capture;

import app.media.CameraStateListener;
import app.media.CaptureFrame;

public final class PlaceholderCallback extends CameraStateListener {
    public final int kind;

    public PlaceholderCallback(int kind) {
        this.kind = kind;
    }

    private final void onFrameCaptured(int index, CaptureFrame result) {
    }

    private final void onIdleChanged(int index) {
    }

    private final void onResultReady(int index, QrWriter result) {
    }

    @Override
    public void onIdle(int request) {
        switch (this.kind) {
        }
    }

    @Override
    public void onFrame(int request, CaptureFrame frame) {
        switch (this.kind) {
        }
    }

    @Override
    public void onResult(int request, QrWriter result) {
        switch (this.kind) {
        }
    }
}
