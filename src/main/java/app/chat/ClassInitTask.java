/*
 * Runs one fixed action selected by kind. Kinds 0 to 9 do nothing, and 10 writes a debug log line.
 * Kind 11 calls EglBase10Impl.EglConnection.a(), and any other value calls
 * EglBase14Impl.EglConnection.b().
 */
package app.chat;

import android.util.Log;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

public final class ClassInitTask implements Runnable {
    public final int kind;

    public ClassInitTask(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind outside 0 to 11, including negative values, falls to the last branch.
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                Log.d("Camera2CapturePipeline", "enableExternalFlashAeMode disabled");
                return;
            case 11:
                EglBase10Impl.EglConnection.a();
                return;
            default:
                EglBase14Impl.EglConnection.b();
                return;
        }
    }
}
