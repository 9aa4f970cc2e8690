/*
 * Dialog button handler that dispatches on kind. Kind 0 queues a file send on the activity's
 * upload queue. Kind 1 passes the chat key, file key and options to applyConversationAction. Any
 * other kind passes them to sendMessageAction with "hide". The four-argument constructor always
 * fixes kind 0, and the five-argument one takes the mode explicitly.
 */
package app.chat;

import android.content.DialogInterface;

import app.capture.SendRequest;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ChatDialogClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;

    public final NativeChatActivity activity;
    public final String chatKey;
    public final String fileKey;
    public final JSONObject options;

    public ChatDialogClickListener(NativeChatActivity activity, String chatKey, String fileKey, JSONObject options) {
        this.kind = 0;
        this.activity = activity;
        this.chatKey = chatKey;
        this.fileKey = fileKey;
        this.options = options;
    }
    public ChatDialogClickListener(NativeChatActivity activity, JSONObject options, String chatKey, String fileKey, int mode) {
        this.kind = mode;
        this.activity = activity;
        this.options = options;
        this.chatKey = chatKey;
        this.fileKey = fileKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // Only send if the same conversation is still open
                if (chatKey.equals(activity.currentUserId())
                        && fileKey.equals(activity.currentConversationId())) {
                    // The archive panel closes before the uploading check, so it closes even when
                    // the send is refused.
                    activity.archivePanel.close();
                    // uploading works as a single-send guard: it is set before submitting, and
                    // while it is true later taps only show the wait toast.
                    if (activity.uploading) {
                        activity.toast("请等待当前文件发送完成");
                    } else {
                        activity.uploading = true;
                        // The request goes to the upload queue, and the chat key travels with the
                        // FavoriteCallback that receives the result.
                        activity.api.submit(
                                activity.api.uploadQueue,
                                new SendRequest(fileKey, options, 7),
                                new FavoriteCallback(0, activity, chatKey));
                    }
                }
                return;
            }
            case 1: {
        activity.applyConversationAction(chatKey, fileKey, options);
        return;
    }

            default: {
        activity.sendMessageAction(chatKey, fileKey, "hide", options);
        return;
    }
        }
    }
}
