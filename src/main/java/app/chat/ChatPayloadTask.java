/*
 * Packages an activity, a target string and a JSON payload into a Runnable so the work can run
 * later, with the action fixed by the mode chosen at construction. Every field is final and set
 * only by the constructors.
 */
package app.chat;

import android.content.Context;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Mode 0 saves the account, and every other mode saves the file at target to the phone.
 */
public final class ChatPayloadTask
implements Runnable {
    public final int mode;
    public final NativeChatActivity activity;
    public final String target;
    public final JSONObject payload;

    @Override
    public final void run() {
        // Cases 1, 2 and default make the same call, so any mode other than 0 behaves identically.
        switch (mode) {
            case 0: {
                NativeChatActivity chatActivity = activity;
                JSONObject data = payload;
                String value = target;
                // A new store is built on each run, with the activity passed as its Context.
                new SavedAccountStore((Context) chatActivity).saveAccount(value, data);
                break;
            }
            case 1: {
                NativeChatActivity chatActivity = activity;
                String value = target;
                JSONObject data = payload;
                // optString yields an empty string when "file_mime" is absent, so saveFile then
                // receives "" rather than null.
                chatActivity.fileSaver.saveFile(value, data.optString("file_mime"));
                break;
            }
            case 2: {
                NativeChatActivity chatActivity = activity;
                String value = target;
                JSONObject data = payload;
                chatActivity.fileSaver.saveFile(value, data.optString("file_mime"));
                break;
            }
            default: {
                NativeChatActivity chatActivity = activity;
                JSONObject data = payload;
                String value = target;
                chatActivity.fileSaver.saveFile(value, data.optString("file_mime"));
                break;
            }
        }
    }

    /**
     * The three-argument form always sets mode to 0, which selects the account-saving branch in
     * run.
     */
    public ChatPayloadTask(NativeChatActivity activity, String target, JSONObject payload) {
        mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.target = target;
    }

    public ChatPayloadTask(NativeChatActivity activity, String target, JSONObject payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.payload = payload;
    }
}
