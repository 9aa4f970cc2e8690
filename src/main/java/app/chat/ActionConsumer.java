/*
 * Hands one callback value to one of six UI or call-session updates, picked by kind at
 * construction. target and arg are cast to the types that branch expects, so a kind paired with
 * the wrong objects throws ClassCastException when accept runs. No state is shared between
 * branches: each reads only its own target, arg and the incoming value.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import data.ContactStore;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class ActionConsumer implements Consumer {
    /**
     * kind picks the branch in accept; any value other than 0 to 4, negative ones included,
     * reaches the fund-panel branch.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public ActionConsumer(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                FriendAddView page = (FriendAddView) target;
                NativeChatConsumer openConversation = (NativeChatConsumer) arg;
                JSONObject result = (JSONObject) value;
                // The add page is dismissed before the result is handed to the conversation
                // opener.
                page.close();
                openConversation.accept(result);
                break;
            }

            case 1: {
                NativeChatActivity activity = (NativeChatActivity) target;
                String conversationId = (String) arg;
                JSONObject conversation = (JSONObject) value;
                // arg holds the conversation id the load was started for; if the screen has
                // switched conversations since, the late result is dropped instead of overwriting
                // what is now shown.
                if (conversationId.equals(activity.currentConversationId())) {
                    activity.currentConversation = conversation;
                    activity.titleView.setText(conversation.optString("title"));
                    if (activity.groupAnnouncement != null) {
                        activity.groupAnnouncement.loadGroup();
                    }
                    activity.loadMessages(false);
                }
                break;
            }

            case 2: {
                // The market panel's mode listener: the last two bottom tabs show in list mode only.
                View lastTab = (View) target;
                View previousTab = (View) arg;
                Boolean listMode = (Boolean) value;
                lastTab.setVisibility(listMode ? View.VISIBLE : View.GONE);
                previousTab.setVisibility(listMode ? View.VISIBLE : View.GONE);
                break;
            }

            case 3: {
                NativeChatActivity activity = (NativeChatActivity) target;
                JSONObject previousConversation = (JSONObject) arg;
                JSONObject newConversation = (JSONObject) value;
                // optString with a fallback keeps the previous conversation's title when the
                // refreshed one has no title key.
                activity.titleView.setText(newConversation.optString("title", previousConversation.optString("title")));
                JSONArray members = newConversation.optJSONArray("members");
                // Without a members array the subtitle keeps its old text; with five members it
                // reads "5 位成员".
                if (members != null) {
                    activity.subtitleView.setText(members.length() + " 位成员");
                }
                // Every row is rebound only when the member-names setting actually changed.
                // Ordinary refreshes therefore avoid a full-list notify.
                if (activity.groupAnnouncement != null && activity.showMemberNames != activity.groupAnnouncement.showNames) {
                    activity.showMemberNames = activity.groupAnnouncement.showNames;
                    if (activity.chatAdapter != null) {
                        int count = activity.chatAdapter.getItemCount();
                        activity.chatAdapter.notifyItemRangeChanged(0, count);
                    }
                }
                break;
            }

            case 4: {
                WebRtcCallSession session = (WebRtcCallSession) target;
                Consumer onDescription = (Consumer) arg;
                SessionDescription description = (SessionDescription) value;
                // Once the session is closed, late descriptions are ignored and the peer
                // connection is not touched; otherwise the description is set as local with a
                // ContactStore observer that wraps onDescription in a UiTask of kind 13.
                if (!session.closed) {
                    PeerConnection peerConnection = session.peerConnection;
                    peerConnection.setLocalDescription(
                            new ContactStore(session, null,
                                    new UiTask(session, onDescription, 13), false, 10),
                            description);
                }
                break;
            }

            // Any kind other than 0 to 4 lands here: the typed input is stored on the panel, then
            // the balance label is rebuilt from balanceText.
            default: {
                FundPanel page = (FundPanel) target;
                TextView balance = (TextView) arg;
                page.customInput = (String) value;
                balance.setText(page.balanceText());
                break;
            }
        }
    }
}
