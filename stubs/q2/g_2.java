// Stand-in for zxing's InactivityTimer (bundled in zxing-android-embedded 4.3.0) as the bundled copy
// of its onBattery lambda reads it: the served class keeps these fields private. Only the members
// the code calls.
package q2;

import android.os.Handler;

public final class g_2 {
    /** registered */
    public boolean c;
    /** handler */
    public Handler d;
    /** callback */
    public Runnable e;
    /** onBattery */
    public boolean f;
}
