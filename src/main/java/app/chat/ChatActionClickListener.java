/*
 * Handles taps from the chat screen's controls, branching first on kind and then on the mode
 * captured at construction. For kind 0, each mode stores the current user and conversation ids on
 * the activity and then starts something: a picker, a capture screen, a call, a permission
 * request, a contacts fetch or the archive panel. Kind 1 switches pages, and any other kind closes
 * the menu popup before opening a dialog or the QR scan. All mutable state lives on the
 * NativeChatActivity, and the listener itself only reads its final fields.
 */
package app.chat;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.cyvenor.qingchat.CallActivity;
import cn.cyvenor.qingchat.ChatCaptureActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ChatActionClickListener implements View.OnClickListener {
    public final int kind;
    public final NativeChatActivity activity;
    public final int mode;

    public ChatActionClickListener(NativeChatActivity activity, int mode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        NativeChatActivity chatActivity = activity;
        int tab = mode;
        switch (kind) {
            case 0: {
                // An upload in progress blocks every mode of this row, calls and location
                // included, with a toast.
                if (chatActivity.uploading) {
                    chatActivity.toast("文件正在上传，请稍候");
                    break;
                }
                // Mode 0 opens the system picker limited to images and video, and mode 4 opens a
                // document picker accepting any MIME type. Each writes its ids into a different
                // pair of activity fields (owner* versus context*), so the two pickers' results
                // are tied to separate slots.
                if (tab == 0 || tab == 4) {
                    if (tab == 0) {
                        chatActivity.ownerUserId = chatActivity.currentUserId();
                        chatActivity.ownerConversationId = chatActivity.currentConversationId();
                        chatActivity.permissionLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
                    } else {
                        chatActivity.contextUserId = chatActivity.currentUserId();
                        chatActivity.contextConversationId = chatActivity.currentConversationId();
                        chatActivity.groupLauncher.launch(new String[]{"*/*"});
                    }
                    break;
                }
                if (tab == 1) {
                    // Mode 1 starts ChatCaptureActivity for a result and reuses the owner* fields
                    // that mode 0 also writes.
                    chatActivity.ownerUserId = chatActivity.currentUserId();
                    chatActivity.ownerConversationId = chatActivity.currentConversationId();
                    chatActivity.captureLauncher.launch(new Intent(chatActivity, ChatCaptureActivity.class));
                    break;
                }
                // Mode 2 starts a voice call and mode 3 a video call. Only conversations whose
                // kind is "direct" qualify, and a call already active in CallActivity blocks a
                // second one.
                if (tab == 2 || tab == 3) {
                    JSONObject peer = chatActivity.currentConversation;
                    if (peer == null || !"direct".equals(peer.optString("kind"))) {
                        chatActivity.toast("目前仅支持两位好友之间的语音和视频通话");
                        break;
                    }
                    if (CallActivity.callActive) {
                        chatActivity.toast("当前已有通话");
                        break;
                    }
                    // Before the call screen opens, any voice recording is closed, the
                    // hold-to-talk label is reset and audio playback is stopped, so none of them
                    // continues alongside the call.
                    VoiceRecorder voiceRecorder = chatActivity.voiceRecorder;
                    if (voiceRecorder != null) {
                        voiceRecorder.close();
                    }
                    chatActivity.voiceRecording = false;
                    TextView holdToTalkButton = chatActivity.voiceButton;
                    if (holdToTalkButton != null) {
                        holdToTalkButton.setText("按住说话");
                    }
                    AudioPlayer audioPlayer = chatActivity.audioPlayer;
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                    }
                    // peer_image and peer_id become empty strings when absent, through
                    // optStringOrEmpty. Mode 2 maps to "audio" and mode 3 to "video".
                    CallActivity.launch(
                            chatActivity,
                            chatActivity.currentUserId(),
                            chatActivity.currentConversationId(),
                            chatActivity.currentConversation.optString("title"),
                            tab == 2 ? "audio" : "video",
                            ApiClient.optStringOrEmpty("peer_image", chatActivity.currentConversation),
                            ApiClient.optStringOrEmpty("peer_id", chatActivity.currentConversation)
                    );
                    break;
                }
                if (tab == 5) {
                    // Mode 5 stores the ids in the location* fields and then requests both coarse
                    // and fine location permissions through mediaLauncher.
                    chatActivity.locationUserId = chatActivity.currentUserId();
                    chatActivity.locationConversationId = chatActivity.currentConversationId();
                    chatActivity.mediaLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                    break;
                }
                if (tab == 6) {
                    // Mode 6 fetches /chat/contacts, and ChatActionCallback kind 1 receives the
                    // user and conversation ids captured here.
                    final String userId = chatActivity.currentUserId();
                    final String conversationId = chatActivity.currentConversationId();
                    chatActivity.api.get("/chat/contacts", new ChatActionCallback(chatActivity, 1, userId, conversationId));
                    break;
                }
                // Any other mode, for example 7, opens the archive panel. An existing panel is
                // closed first, so only one is kept in archivePanel.
                final String userId = chatActivity.currentUserId();
                if (chatActivity.archivePanel != null) {
                    chatActivity.archivePanel.close();
                }
                chatActivity.archivePanel = new ChatArchivePanel(
                        chatActivity,
                        chatActivity.api,
                        true,
                        new ChatActiveCheck(5, chatActivity, userId),
                        new NativeChatConsumer(chatActivity, 7),
                        new NativeChatConsumer(chatActivity, 8)
                );
                final String conversationId = chatActivity.currentConversationId();
                // sendTarget is set after construction and before show(), and it carries the ids
                // captured at tap time.
                chatActivity.archivePanel.sendTarget = new ChatActionConsumer(chatActivity, 2, userId, conversationId);
                chatActivity.archivePanel.show();
                break;
            }
            case 1: {
                // Kind 1 is navigation and hides the keyboard first. Modes 0 and 1 have their own
                // pages, and other modes go through switchTab with the mode as the tab index.
                chatActivity.hideKeyboard();
                if (tab == 0) {
                    chatActivity.showChatListPage();
                } else if (tab == 1) {
                    chatActivity.showContactsPage();
                } else {
                    chatActivity.switchTab(tab);
                }
                break;
            }
            default: {
                // Every kind other than 0 and 1 dismisses the menu popup first. Mode 0 then opens
                // login, mode 1 opens search, and any other mode starts the QR scan.
                chatActivity.menuPopup.dismiss();
                if (tab == 0) {
                    chatActivity.showLoginDialog();
                } else if (tab == 1) {
                    chatActivity.showSearchDialog();
                } else {
                    chatActivity.startQrScan();
                }
                break;
            }
        }
    }
}
