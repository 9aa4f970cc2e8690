/*
 * Tells whether a chat activity still shows a given user and conversation; the kind set at
 * construction picks the comparison. Kinds 0 and 1 run the same test: key against the current user
 * id and value against the current conversation id, whether or not the activity is resumed. Kinds
 * 2 and 3 also require the activity to be resumed. Kind 4 comes only from the panel constructor
 * and checks the contacts picker.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BooleanSupplier;

public final class ChatStateCondition implements BooleanSupplier {
    public final int kind;
    public final NativeChatActivity activity;
    public final String key;
    public final Object value;

    /**
     * Kind 4 and higher fall to the panel branch, which casts value to ContactsPanel, so this
     * constructor needs kind 0–3. Key and value must be non-null.
     */
    public ChatStateCondition(NativeChatActivity nativeChatActivity, int kind, String key, String value) {
        this.kind = kind;
        this.activity = nativeChatActivity;
        this.key = key;
        this.value = value;
    }

    public ChatStateCondition(NativeChatActivity nativeChatActivity, ContactsPanel panelHolder, String key) {
        this.kind = 4;
        this.activity = nativeChatActivity;
        this.value = panelHolder;
        this.key = key;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        // Each branch calls equals on the stored key and value, so the activity's current ids may
        // be null but key and value may not.
        int kind = this.kind;
        boolean result = false;
        String other = this.key;
        Object obj = this.value;
        NativeChatActivity nativeChatActivity = this.activity;
        switch (kind) {
            case 0:
                String tag = (String) obj;
                if (other.equals(nativeChatActivity.currentUserId()) && tag.equals(nativeChatActivity.currentConversationId())) {
                    result = true;
                }
                return result;
            case 1:
                String tag2 = (String) obj;
                if (other.equals(nativeChatActivity.currentUserId()) && tag2.equals(nativeChatActivity.currentConversationId())) {
                    result = true;
                }
                return result;
            case 2:
                // Here key is matched with the conversation id and value with the user id, the
                // reverse of kinds 0, 1 and 3.
                String userId = (String) obj;
                if (nativeChatActivity.resumed && other.equals(nativeChatActivity.currentConversationId()) && userId.equals(nativeChatActivity.currentUserId())) {
                    result = true;
                }
                return result;
            case 3:
                // Same pairing as kinds 0 and 1, plus the resumed check.
                String nodeUrl = (String) obj;
                if (nativeChatActivity.resumed && other.equals(nativeChatActivity.currentUserId()) && nodeUrl.equals(nativeChatActivity.currentConversationId())) {
                    result = true;
                }
                return result;
            default:
                ContactsPanel panelHolder = (ContactsPanel) obj;
                // The panel must be the same instance (reference identity), with tabMode 1 and
                // the activity resumed.
                if (nativeChatActivity.resumed && nativeChatActivity.tabMode == 1 && nativeChatActivity.contactPicker == panelHolder && other.equals(nativeChatActivity.currentUserId())) {
                    result = true;
                }
                return result;
        }
    }
}
