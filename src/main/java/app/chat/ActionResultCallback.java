/*
 * Handles the reply for one message in a batch action on selected messages and then moves the
 * batch on by calling applyBatchAction again with completedCount raised by one. On success the
 * message leaves selectedIds, so after a failure only the unfinished messages stay selected. A
 * delete reply that carries a mutation applies it, and a forward reply drops that message's
 * idGenerators entry.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ActionResultCallback implements JsonCallback {
  public final NativeChatActivity activity;
  /**
   * messageId is the message this reply answers, and threadId plus extra are handed back unchanged
   * to the next step.
   */
  public final String conversationId, action, threadId, messageId, extra;
  /**
   * requestId must still equal activity.sessionGeneration, and completedCount counts the messages
   * finished before this one.
   */
  public final int requestId,completedCount;
  public final ArrayList selection;
  public ActionResultCallback(NativeChatActivity activity,String conversationId,int requestId,int completedCount,String action,String threadId,String messageId,ArrayList selection,String extra){this.activity=activity;this.conversationId=conversationId;this.requestId=requestId;this.completedCount=completedCount;this.action=action;this.threadId=threadId;this.messageId=messageId;this.selection=selection;this.extra=extra;}
  // Ignores results that belong to another conversation or an outdated batch; otherwise continues with the next selected message
  @Override public void onResult(JSONObject o,Exception error){if(!conversationId.equals(activity.currentUserId())||requestId!=activity.sessionGeneration)return;if(error!=null){activity.processingSelection=false;activity.updateSelectionUi();activity.handleError(error);activity.toast("已完成"+completedCount+"条，其余仍保留选中，可重试");return;}if(action.equals("删除")&&o.optJSONObject("mutation")!=null)activity.applyMessageAction(o.optJSONObject("mutation"));if(action.equals("转发"))activity.idGenerators.remove(conversationId+":"+threadId+":"+messageId);activity.selectedIds.remove(messageId);activity.updateSelectionUi();activity.applyBatchAction(action,selection,completedCount+1,threadId,extra,conversationId,requestId);}
}
