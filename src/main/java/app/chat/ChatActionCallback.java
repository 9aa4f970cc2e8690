/*
 * Handles the result of one chat request and picks its action by the kind fixed at construction.
 * Each branch first checks that the activity still belongs to the user who made the request and is
 * still usable, so late replies are dropped; the picker branch also needs the same conversation.
 * Errors go to handleError. Kind 0 opens the created group, kind 1 shows a contact-card picker,
 * kind 2 opens the user matching a handle, and any other kind asks the user to confirm joining a
 * group.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;


import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActionCallback implements JsonCallback{

	public ChatActionCallback(NativeChatActivity activity,int kind,String chatId,String argument){
		this.kind=kind;
		this.activity=activity;
		this.chatId=chatId;
		this.argument=argument;
	}
	
	public final int kind;
	public final NativeChatActivity activity;
	public final String chatId;
	public final String argument;

	@Override
	public final void onResult(JSONObject jo,Exception error){
		switch(kind){
		case 0:
			if(chatId.equals(activity.currentUserId()) && activity.resumed) if(error!=null) activity.handleError(error); else activity.openConversation(ApiClient.jsonOf("id", jo.optString("id"), "title", argument, "kind", "group"));
			return;
		case 1:
			// Also requires the conversation to be unchanged since the request.
			if(chatId.equals(activity.currentUserId()) && argument.equals(activity.currentConversationId()) && !activity.isFinishing() && !activity.isDestroyed()) if(error!=null) activity.handleError(error); else {
				// The picker dialog has a search field above a 400dp list; source is the filtered
				// list shared by the adapter, the filter runnable and the click listener.
				var g=new AlertDialog.Builder(activity).setTitle("选择联系人名片");
				JSONArray ja=jo.optJSONArray("users");
				ChatActionConsumer pending=new ChatActionConsumer(activity,3,chatId,argument);
				ViewGroup wrap=ChatUtils.createVerticalLayout(activity); 
				EditText t=new EditText(activity);
				t.setHint("搜索联系人");
				t.setSingleLine(true);
				wrap.addView(t);
				ListView e=new ListView(activity);
				wrap.addView(e, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 400.0F)));
				ArrayList<JSONObject> source=new ArrayList<>();
				ImageLoader cVisionLoader=new ImageLoader();
				MemberListAdapter c=new MemberListAdapter(activity,new ArrayList<>(),activity,source,cVisionLoader);
				e.setAdapter(c);
				JsonResultRunnable cc=new JsonResultRunnable(t,source,c,ja,2);
				// Run once so the list is filled before any typing; the text watcher reruns it on
				// each change.
				cc.run();
				t.addTextChangedListener(new ChangeWatcher(3,cc));
				g.setView(wrap);
				g.setNegativeButton("取消",null);
				var d=g.create();
				e.setOnItemClickListener(new ItemPickerListener(source,d,pending));
				// Dismissing the dialog closes its image loader.
				d.setOnDismissListener(new DismissCloser(cVisionLoader,0));
				d.show();
			}
			return;
		case 2:
			if (chatId.equals(activity.currentUserId()) && !activity.isFinishing() && !activity.isDestroyed()) {
				String partner=argument;
				if(error != null) activity.handleError(error);else{
					// Open the first user whose handle matches and whose id is well-formed
					ArrayList users=MomentsView.toObjectList(jo.optJSONArray("users"));
					int size=users.size();
					for (int i=0;i<size;i++) {
						JSONObject user=(JSONObject)users.get(i);
						String uid=user.optString("id");
						// Handles match without regard to case, so "Alice" matches "alice". The
						// first match with a valid id wins and returns; if the loop finds none,
						// the not-found toast follows.
						if (partner.equalsIgnoreCase(user.optString("handle")) && uid.matches("[A-Za-z0-9-]{1,100}")) {activity.openRelationship(ApiClient.jsonOf("sender_id", uid));return ;}
					}
					activity.toast("未找到这个期聊号对应的用户");
				}
			}
			return;
		default:
			if(chatId.equals(activity.currentUserId()) && activity.resumed) if(error!=null) activity.handleError(error); else {
	            new AlertDialog.Builder(activity)
	                    .setTitle("加入群聊")
	                    .setMessage(ChatUtils.builderOf(jo.optString("title")," · ").append(jo.optInt("memberCount")).append(" 位成员").toString())
	                    .setNegativeButton("取消",null)
	                    .setPositiveButton("确认加入",new PendingActionListener(activity,argument,chatId,jo.optString("title"),1))
	                    .show();
			}
			return;
		}
	}

}
