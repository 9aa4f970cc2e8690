/*
 * Holds the state for showing tips in an activity: a popup window, a media player, posted
 * notification ids and a tag map, all torn down together. reset increments generation and clears
 * the tag, the map and every pending message on mainHandler. It also releases the popup and player
 * and cancels each tracked notification. close marks the presenter released, resets it and closes
 * its ApiClient.
 */
package app.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class TipPresenter implements AutoCloseable {
    public final Activity activity;
    public final ChatCallback callback;
    public String currentTag = "";
    public final ConversationLoadTask dismissTask = new ConversationLoadTask(this, 0);
    public final ApiClient helper = new ApiClient();
    public long lastHideTime;
    public long lastShowTime;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashSet<Integer> notificationIds = new HashSet<>();
    public final HashMap tagMap = new HashMap<>();
    public int generation;
    public boolean released;
    public MediaPlayer player;
    public PopupWindow popup;
    public boolean active;

    public TipPresenter(Activity activity, ChatCallback chatCallback) {
        this.activity = activity;
        this.callback = chatCallback;
    }

    public final int toPx(int dp) {
        // Converts dp to pixels with the display density, rounded to nearest; for example 3 dp at
        // density 2.75 gives 8.25, which rounds to 8.
        return Math.round(dp * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void releaseOverlay() {
        // The dismiss task is removed first so it cannot run later against a popup released here.
        this.mainHandler.removeCallbacks(this.dismissTask);
        PopupWindow popupWindow = this.popup;
        if (popupWindow != null) {
            popupWindow.dismiss();
            this.popup = null;
        }
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.player = null;
        }
    }

    public final void reset() {
        this.generation++;
        this.currentTag = "";
        this.active = false;
        this.tagMap.clear();
        // A null token removes every callback and message on this handler, dismissTask included.
        this.mainHandler.removeCallbacksAndMessages(null);
        releaseOverlay();
        Iterator<Integer> it = this.notificationIds.iterator();
        while (it.hasNext()) {
            int notificationId = it.next();
            // Each id is cancelled through the NotificationManager, then the set is cleared so a
            // second reset cancels nothing.
            this.activity.getSystemService(NotificationManager.class).cancel(notificationId);
        }
        this.notificationIds.clear();
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // released is set before reset, so it is already true while the teardown runs.
        released = true;
        reset();
        helper.close();
    }

    public final TextView createTextView(int textSize, int textColor, String text) {
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        return textView;
    }
}
