// Stand-in for CameraX's Recorder audio-source callback (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package r0;

public final class t_2 {
    public final u0.c_2 a;

    public t_2(u0.c_2 audioSource) {
        this.a = audioSource;
    }
}
