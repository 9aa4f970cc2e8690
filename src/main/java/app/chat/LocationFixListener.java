/*
 * Listens for location fixes on behalf of a share-location dialog. Accepted fixes are written to
 * the status text and enable the confirm button. A precise enough fix also triggers the callback.
 * State is shared with the creating code through one-element arrays.
 */
package app.chat;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import app.media.TaskRunnable;

import java.util.Locale;

/** Shows a fresh fix, enables the dialog's confirm button and runs the callback once the fix is accurate enough. */
public final class LocationFixListener implements LocationListener {
    public final TaskRunnable onFix;
    public final AlertDialog dialog;
    /**
     * One-element arrays let the creator and this listener share mutable values: while done[0] is
     * true, updates are ignored, and location[0] holds the last accepted fix.
     */
    public final boolean[] done;
    public final Location[] location;
    public final TextView statusView;

    public LocationFixListener(boolean[] done, Location[] location, TextView statusView, AlertDialog dialog, TaskRunnable onFix) {
        this.done = done;
        this.location = location;
        this.statusView = statusView;
        this.dialog = dialog;
        this.onFix = onFix;
    }

    @Override public void onLocationChanged(Location current) {
        // Rejects fixes without an accuracy or older than 120 seconds of elapsed realtime
        // (120_000_000_000 ns); a fix 90 s old is accepted and one 150 s old is dropped.
        if (done[0] || current == null || !current.hasAccuracy()
                || SystemClock.elapsedRealtimeNanos() - current.getElapsedRealtimeNanos() > 120_000_000_000L) return;
        location[0] = current;
        statusView.setText(String.format(Locale.CHINA,
            "\u7eac\u5ea6 %.5f\uff0c \u7ecf\u5ea6 %.5f\n\u7cbe\u5ea6\u7ea6 %.0f \u7c73 \u00b7 WGS84\n\u786e\u8ba4\u540e\u4ec5\u53d1\u9001\u672c\u6b21\u4f4d\u7f6e\uff0c\u4e0d\u6301\u7eed\u5171\u4eab\u3002",
            current.getLatitude(), current.getLongitude(), current.getAccuracy()));
        // Every accepted fix enables confirm, even a coarse one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        // Below 50 m accuracy the callback runs automatically, and it runs again on each such fix
        // until done[0] is set.
        if (current.getAccuracy() < 50) onFix.run();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {}
}
