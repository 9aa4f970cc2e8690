// Stand-in for zxing's InactivityTimer.PowerStatusReceiver (bundled in zxing-android-embedded 4.3.0)
// as the bundled copy of its onReceive lambda reads it: the served class is private. Only the members
// the code calls.
package q2;

public final class f_2 {
    /** The outer InactivityTimer. */
    public g_2 a;
}
