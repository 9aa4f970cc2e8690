/*
 * Click handler for the chat archive panel, where type selects the action. 0 offers a date-range
 * choice, 1 and 2 load a page with true or false, and 3 closes the panel. 4 clears the search
 * field, and any other type fetches the conversation list.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

/**
 * 过滤点击监听器
 */
public final class FilterClickListener implements View.OnClickListener
{
	public final int type;
	public final ChatArchivePanel panel;

	public FilterClickListener(ChatArchivePanel chatArchivePanel, int type)
	{
		this.type = type;
		panel = chatArchivePanel;
	}

	@Override
	public final void onClick(View view)
	{
		switch (type)
		{
		// 日期范围
		case 0:
			// Type 0 and the default fetch do nothing once the panel is no longer active.
			if (!panel.isActive())
				return;
			panel.trackDialog(new AlertDialog.Builder(panel.activity).setTitle("日期范围").setItems(new String[] {
				"不限日期",
			    "选择日期范围"
			}, new DialogClickListener(2, panel)).setNegativeButton("取消", null).create());
			break;

		case 1:
			panel.loadPage(true);
			break;

		case 2:
			panel.loadPage(false);
			break;

		case 3:
			panel.close();
			break;

		case 4:
			panel.searchField.setText("");
			break;

		default:
			if (!panel.isActive())
				return;
			panel.api.get("/chat/conversations", new ConversationsCallback(panel, 0));
			break;
		}
	}
}
