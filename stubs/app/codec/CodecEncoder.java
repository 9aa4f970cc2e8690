// Stand-in for CameraX's EncoderImpl (camera-video internal): CameraX is not served by any
// registry. Only the members the code calls.
package app.codec;

import java.util.ArrayDeque;

public final class CodecEncoder {
    public String tag = "Encoder";
    /** The encoder's state, an unboxed enum kept as ordinal + 1. */
    public int state;
    public final ArrayDeque<Integer> freeInputIndices = new ArrayDeque<>();

    public void dispatchInput() {
    }
}
