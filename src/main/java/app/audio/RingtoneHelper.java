package app.audio;

import android.media.Ringtone;

/**
 * Ringtone calls that need API 28; callers check the platform level first.
 */
public final class RingtoneHelper {
    private RingtoneHelper() {
    }

    /** The ringtone plays again from the start each time it ends, until stopped. */
    public static void setLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
