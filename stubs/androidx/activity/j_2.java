// Stand-in for ComponentActivity.ReportFullyDrawnExecutorImpl (package-private in androidx.activity
// 1.9.0, so no served class to point at). Only the members the code calls.
package androidx.activity;

public final class j_2 {
    /** currentRunnable: the runnable to run once on the next frame, or null. */
    public Runnable b;
}
