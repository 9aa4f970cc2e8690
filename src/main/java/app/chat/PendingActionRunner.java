/*
 * Runs the activity's presenceRunnable at once when chat state changes, but only while the
 * activity is resumed, its requestGeneration still equals sequence and its current user id still
 * equals expectedUserId. Any queued posting of the runnable is removed first, so it does not also
 * run later.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class PendingActionRunner implements ChatStateCallback {
    public int sequence;
    public Comparable expectedUserId;
    public Object activity;

    @Override
    public void onChanged() {
        NativeChatActivity activity = (NativeChatActivity) this.activity;
        PresenceRunnable task = activity.presenceRunnable;
        if (activity.resumed && activity.requestGeneration == sequence && ((String) expectedUserId).equals(activity.currentUserId())) {
            activity.uiHandler.removeCallbacks(task);
            task.run();
        }
    }

    @Override
    public void onStateChanged(boolean connected, boolean unauthorized) {
        // Only a connection re-runs the check.
        if (connected) {
            onChanged();
        }
    }
}
