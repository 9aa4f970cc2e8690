/*
 * Takes the chosen contacts and crosses them with the groups given at construction into
 * contact-id/group-id pairs. It then starts the activity's forwardNext chain at index 0, passing
 * the stored selection, selfId, limit and flag along with the callback.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/** 将 (联系人×群) 的 id 两两配对，再交给 forwardNext 从第一项开始处理。 */
public final class GroupPairBuilder implements ResultCallback {
  public final NativeChatActivity activity;
  public final ArrayList groups;
  public final HashSet selectedIds;
  public final String selfId;
  public final int limit;
  public final boolean flag;

  public GroupPairBuilder(NativeChatActivity activity, ArrayList groups, HashSet selectedIds, String selfId, int limit, boolean flag) {
    super();
    this.activity = activity;
    this.groups = groups;
    this.selectedIds = selectedIds;
    this.selfId = selfId;
    this.limit = limit;
    this.flag = flag;
  }

  @Override
  public final void onResult(ArrayList contacts, ActionConsumer3 callback) {
    NativeChatActivity activity = this.activity;
    ArrayList groups = this.groups;
    HashSet selected = this.selectedIds;
    String captionText = this.selfId;
    int limit = this.limit;
    boolean highlightSearch = this.flag;
    // Contacts form the outer loop, so pairs are ordered contact by contact. Two contacts and
    // three groups give six pairs, and the first three all belong to the first contact.
    ArrayList pairs = new ArrayList();
    for (Object contactObject : contacts) {
      JSONObject contact = (JSONObject) contactObject;
      for (Object groupObject : groups) {
        JSONObject group = (JSONObject) groupObject;
        String[] pair = new String[2];
        // A missing id becomes an empty string instead of being skipped, so the pair count is
        // always contacts times groups.
        pair[0] = contact.optString("id");
        pair[1] = group.optString("id");
        pairs.add(pair);
      }
    }
    // Forwarding starts at the first pair. With no contacts or no groups, an empty list is passed.
    activity.forwardNext(pairs, 0, selected, captionText, limit, highlightSearch, callback);
  }
}
