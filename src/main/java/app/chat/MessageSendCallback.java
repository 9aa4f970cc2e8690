/*
 * Finishes one step of a sequential upload. On success it sends the uploaded item as a message and
 * continues with the remaining pending files. On failure it reports the error and the chain stops.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MessageSendCallback implements JsonCallback {
    public final NativeChatActivity activity;

    public final String chatId;

    public final String sendId;

    public final ArrayList pending;

    public final boolean resend;

	public MessageSendCallback(NativeChatActivity a,String sp,String sc,ArrayList l,boolean b){
		activity=a;
		chatId=sp;
		sendId=sc;
		pending=l;
		resend=b;
	}
	
	@Override
	public final void onResult(JSONObject jo,Exception error){
		JSONObject se=jo;
		Exception ex=error;
		// Cleared even if the user has changed, so uploading is never left stuck.
		activity.uploading=false;
		if(chatId.equals(activity.currentUserId()))
			if(null!=ex){activity.handleError(ex);activity.toast("本张发送失败，后续选择已停止");}
			else{activity.sendMessage(sendId, "", se, null);activity.uploadFiles(pending, sendId, chatId, resend);}
	}

}
