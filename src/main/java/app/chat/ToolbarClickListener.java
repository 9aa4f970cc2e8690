/*
 * Click handler for FriendAddView. Type 0 runs search, types 1 and 2 both call copyMyChatId, and
 * any other type closes the view.
 */
package app.chat;

import android.view.View;

/**
 * 工具栏点击监听器
 */
public final class ToolbarClickListener implements View.OnClickListener
{
	public final int type;
	public final FriendAddView friendAddView;

	public ToolbarClickListener(FriendAddView friendAddView, int type)
	{
		this.type = type;
		this.friendAddView = friendAddView;
	}

	@Override
	public final void onClick(View view)
	{
		if (type == 0)
			friendAddView.search();

		else if (type == 1 || type == 2)
			friendAddView.copyMyChatId();

		else
			friendAddView.close();
	}
}
