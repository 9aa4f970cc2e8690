/*
 * Loads the cached conversation list for a share dialog in two steps that run through one class.
 * Mode 0 reads and parses the "conversations" entry from EncryptedFileCache. It then posts a mode
 * 1 instance to the activity's mainHandler, carrying the parsed list. Mode 1 replaces the
 * activity's shareConversations and the dialog's chats, but only while the same share session is
 * current and the shared cancel flag is unset. Mode 0 does disk work and mode 1 touches UI state,
 * so the mode 1 instance is posted rather than run inline.
 */
package app.chat;

import cn.cyvenor.qingchat.LiveDemoActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationLoader implements Runnable {
    public final int mode;
    public final LiveDemoActivity activity;
    public final String conversationId;
    public final ForwardDialog listener;
    /**
     * Holds the self id String in mode 0 and the parsed ArrayList in mode 1; run casts it
     * according to mode.
     */
    public final Serializable payload;
    /**
     * A one-element array shared with the creator, so a cancel set after this task was queued is
     * still seen when mode 1 runs.
     */
    public final boolean[] cancelled;

    public ConversationLoader(LiveDemoActivity activity, ForwardDialog listener, String conversationId, boolean[] cancelled, ArrayList<JSONObject> conversations) {
        mode = 1;
        this.activity = activity;
        this.listener = listener;
        this.conversationId = conversationId;
        this.cancelled = cancelled;
        this.payload = conversations;
    }

    public ConversationLoader(LiveDemoActivity activity, String conversationId, ForwardDialog listener, String selfId, boolean[] cancelled) {
        mode = 0;
        this.activity = activity;
        this.conversationId = conversationId;
        this.listener = listener;
        this.payload = selfId;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        ArrayList<JSONObject> value;
        switch (mode) {
            case 0:
                LiveDemoActivity value1 = activity;
                String value2 = conversationId;
                String value3 = (String) payload;
                boolean[] value4 = cancelled;
                // Starts empty, so a parse failure still posts a mode 1 task with an empty list,
                // which mode 1 then ignores.
                ArrayList<JSONObject> chatsList = new ArrayList<>();
                try {
                    JSONArray rootArray = new JSONArray(new EncryptedFileCache(value1.getApplicationContext()).getString(value2, "conversations"));
                    for (int index = 0; index < rootArray.length(); index++) {
                        // Non-object entries in the cached array are skipped rather than failing
                        // the whole load.
                        if (rootArray.optJSONObject(index) != null) {
                            chatsList.add(rootArray.optJSONObject(index));
                        }
                    }
                } catch (JSONException ignored) {
                    // Keep the empty list.
                }
                value1.mainHandler.post(new ConversationLoader(value1, listener, value3, value4, chatsList));
                break;
            default:
                value = (ArrayList) payload;
                LiveDemoActivity chatItemFactory = activity;
                String key = conversationId;
                ArrayList<JSONObject> chats = chatItemFactory.shareConversations;
                if (chatItemFactory.isShareSessionCurrent(listener, key) && !cancelled[0]) {
                    // An empty result leaves the existing shareConversations and dialog contents
                    // untouched instead of blanking them.
                    if (value.isEmpty()) break;
                    // Cleared and refilled in place, so holders of the activity's list keep seeing
                    // current contents.
                    chats.clear();
                    chats.addAll(value);
                    listener.setChats(value);
                }
                break;
        }
    }
}
