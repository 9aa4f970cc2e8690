/*
 * Dialog click handler that clears a search. With clearInput set and a contact picker present, it
 * only empties the picker's search box. In every other case it resets the activity's keyword and
 * redraws the conversation list.
 */
package app.chat;

import android.content.DialogInterface;

import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * 确认清空监听器
 */
public final class ClearConfirmListener implements DialogInterface.OnClickListener
{
	public final NativeChatActivity activity;

	public final boolean clearInput;

	public ClearConfirmListener(NativeChatActivity chatActivity, boolean clearInput)
	{
		activity = chatActivity;
		this.clearInput = clearInput;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		NativeChatActivity activity = this.activity;
		if (clearInput)
		{
			ContactsPanel contactPickerView = activity.contactPicker;
			if (contactPickerView != null)
			{
				contactPickerView.searchBox.setText("");
				return;
			}
		}

		activity.searchKeyword = "";
		activity.renderConversationList();
	}
}
