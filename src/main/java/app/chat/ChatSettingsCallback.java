/*
 * Handles the server reply to a pin/mute change in ChatSettingsPanel. Success stores the new
 * values in the conversation JSON and reports it to tracker. Failure rolls the switches back to
 * the stored values. Both outcomes unlock the panel.
 */
package app.chat;

import android.widget.Switch;

import org.json.JSONObject;

public final class ChatSettingsCallback implements JsonCallback {

    public final ChatSettingsPanel settings;

    public final boolean pinned;

    public final boolean muted;

    public ChatSettingsCallback(ChatSettingsPanel settings, boolean pinned,
                                boolean muted) {
        this.settings = settings;
        this.pinned = pinned;
        this.muted = muted;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        // JSON stores the flags as 1 or 0, so pinned=true, muted=false is written as pinned 1,
        // muted 0.
        int pinnedVal = pinned ? 1 : 0;
        int mutedVal = muted ? 1 : 0;
        ChatSettingsPanel settingsObj = settings;
        Switch switchMuted = settingsObj.muteSwitch;
        Switch switchPinned = settingsObj.pinSwitch;
        JSONObject conversation = settingsObj.conversation;
        // If the panel is inactive, nothing is reset, so busy and the disabled switches stay as
        // they were.
        if (!settingsObj.isActive()) {
            return;
        }
        // A failed put is swallowed, and tracker still receives the conversation.
        if (error == null) {
            try {
                conversation.put("pinned", pinnedVal);
                conversation.put("muted", mutedVal);
            } catch (Exception unused) {
            }
            settingsObj.tracker.accept(conversation);
        } else {
            // The conversation still holds the old values on error, so the switches go back to
            // what the server last confirmed.
            switchPinned.setChecked(conversation.optInt("pinned") != 0);
            switchMuted.setChecked(conversation.optInt("muted") != 0);
            settingsObj.theme.accept(error);
        }
        // Runs for both outcomes, letting the user toggle again.
        settingsObj.busy = false;
        switchPinned.setEnabled(true);
        switchMuted.setEnabled(true);
    }
}
