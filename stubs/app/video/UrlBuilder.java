// Stand-in for the names of CameraX's unboxed state enums (camera-video internal): CameraX is not
// served by any registry. Only the members the code calls.
package app.video;

public final class UrlBuilder {
    private UrlBuilder() {
    }

    /** An encoder state (ordinal + 1) as text. */
    public static String describe(int state) {
        return encoderStateName(state);
    }

    public static String encoderStateName(int state) {
        String[] names = {"CONFIGURED", "STARTED", "PAUSED", "STOPPING", "PENDING_START", "PENDING_START_PAUSED", "PENDING_RELEASE", "ERROR", "RELEASED"};
        return state >= 1 && state <= names.length ? names[state - 1] : "null";
    }

    /** A video source stream state (ordinal + 1) as text. */
    public static String streamStateName(int state) {
        String[] names = {"ACTIVE_STREAMING", "ACTIVE_NON_STREAMING", "INACTIVE"};
        return state >= 1 && state <= names.length ? names[state - 1] : "null";
    }
}
