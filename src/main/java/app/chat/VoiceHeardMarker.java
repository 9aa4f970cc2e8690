/*
 * Records a voice message as heard for one conversation and hides its unheard dot; run does
 * nothing when markHeard is true.
 */
package app.chat;

import android.content.SharedPreferences;
import android.view.View;

import org.json.JSONObject;

public final class VoiceHeardMarker implements Runnable {
    public final ChatAdapter manager;
    public final boolean markHeard;
    public final String conversationId;
    public final JSONObject message;
    public final MessageViewHolder holder;

    public VoiceHeardMarker(ChatAdapter manager, boolean markHeard, String conversationId, JSONObject message, MessageViewHolder holder) {
        this.manager = manager;
        this.markHeard = markHeard;
        this.conversationId = conversationId;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (!markHeard) {
            // Each conversation gets its own preferences file, keyed by message id, and apply
            // writes it in the background.
            SharedPreferences.Editor editor = manager.context.getSharedPreferences("voice-heard-" + conversationId, 0).edit();
            editor.putBoolean(message.optString("id"), true).apply();
            // 该行仍显示同一条消息时才隐藏未听标记
            if (message.optString("id").equals(holder.voiceView.getTag())) {
                holder.unheardDot.setVisibility(View.GONE);
            }
        }
    }
}
