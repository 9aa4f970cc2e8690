/*
 * Starts the location lookup once the location dialog is on screen. The positive button is
 * disabled and given a DialogClickListener2 handler, provider updates flow into listeners[0], and
 * a TaskRunnable is posted 15 seconds later. The locations array and the status view are shared
 * with those other objects.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.media.TaskRunnable;

public final class LocationDialogShowListener implements DialogInterface.OnShowListener {
    public final LocationListener[] listeners;
    public final TaskRunnable retry;
    public final EditText input;
    public final ChatActionConsumer owner;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final Handler handler;
    public final Location[] locations;
    public final LocationManager locationManager;

    public LocationDialogShowListener(AlertDialog dialog, Location[] locations, EditText input, ChatActionConsumer owner,
                                      LocationManager locationManager, LocationListener[] listeners, TextView statusView, Handler handler, TaskRunnable retry) {
        this.dialog = dialog;
        this.locations = locations;
        this.input = input;
        this.owner = owner;
        this.locationManager = locationManager;
        this.listeners = listeners;
        this.statusView = statusView;
        this.handler = handler;
        this.retry = retry;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        LocationManager locationManager = this.locationManager;
        LocationListener[] listeners = this.listeners;
        AlertDialog alertDialog = this.dialog;
        // getButton(-1) is the positive button. AlertDialog creates its buttons only when shown,
        // which is why this work happens in onShow.
        alertDialog.getButton(-1).setEnabled(false);
        alertDialog.getButton(-1).setOnClickListener(new DialogClickListener2(locations, input, owner, alertDialog, 7));

        boolean started = false;
        // The network provider is tried before GPS. Each enabled provider registers updates every
        // 1000 ms with no minimum distance on the main looper, and a cached last-known fix is fed
        // to the listener at once.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // A SecurityException from missing permission only skips that provider, leaving
            // started false if no provider registers.
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, listeners[0], Looper.getMainLooper());
                    started = true;
                    Location current = locationManager.getLastKnownLocation(provider);
                    if (current != null) {
                        listeners[0].onLocationChanged(current);
                    }
                }
            } catch (SecurityException ignored) {
            }
        }
        // started stays false only when no provider was enabled or every registration threw.
        if (!started) {
            statusView.setText("定位未开启或权限不足，请在手机设置中开启定位后重试。");
        }
        // The 15000 ms timeout is posted even when no provider started.
        Runnable timeout = new TaskRunnable(retry, locations, statusView, 10);
        handler.postDelayed(timeout, 15000);
    }
}
