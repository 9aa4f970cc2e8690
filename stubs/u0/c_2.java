// Stand-in for CameraX's AudioSource (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package u0;

public final class c_2 {
    /** The internal state, an unboxed enum kept as ordinal + 1. */
    public int g;
    /** Whether the source is muted. */
    public boolean q;

    /** Applies the mute state. */
    public void a() {
    }
}
