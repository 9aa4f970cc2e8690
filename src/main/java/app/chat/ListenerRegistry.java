/*
 * Back-press handler created enabled, so it receives back presses while registered. Type 0 casts
 * the owner to AcademyActivity and any other type to CallActivity.
 */
package app.chat;

import android.app.AlertDialog;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import cn.cyvenor.qingchat.AcademyActivity;
import cn.cyvenor.qingchat.CallActivity;

/**
 * 返回键回调。type 0：交易学院页，先让页面自己后退，页面无可后退时关闭页面（AcademyExitCallback）。
 * type 1：通话页，通话进行中先确认再结束通话，通话结束后直接关闭页面。
 */
public final class ListenerRegistry extends OnBackPressedCallback
{
	public final int type;
	public final ComponentActivity owner;

	public ListenerRegistry(ComponentActivity owner, int type)
	{
		super(true);
		this.type = type;
		this.owner = owner;
	}

	@Override
	public final void handleOnBackPressed()
	{
		// The script goes back and yields true only when history has more than one entry;
		// otherwise it yields false, and AcademyExitCallback receives that result.
		if (type == 0) {
			((AcademyActivity) owner).webView.evaluateJavascript("history.length>1&&(history.back(),true)", new AcademyExitCallback(this));
			return;
		}
		CallActivity activity = (CallActivity) owner;
		if (!activity.isActive()) {
			activity.finish();
			return;
		}
		new AlertDialog.Builder(activity).setTitle("结束通话").setMessage("返回将结束当前通话")
				.setPositiveButton("结束通话", new DialogClickListener(3, this))
				.setNegativeButton("取消", null).show();
	}
}
