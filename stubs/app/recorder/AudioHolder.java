// Stand-in for CameraX's AudioSource holder (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.recorder;

import app.audio.AudioTask;

public final class AudioHolder {
    public final AudioTask audio;

    public AudioHolder(AudioTask audio) {
        this.audio = audio;
    }
}
