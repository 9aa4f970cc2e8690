/*
 * Handles clicks for several screens, using kind to decide how target and argument are cast and
 * what happens. Kinds 1 and 3 and the default case run a stored Runnable only while the host
 * passes its own state check. Kind 0 sends a people search, kinds 4 and 5 build dialogs, kind 6
 * passes a record's extra value to a navigator, and kind 7 dismisses a dialog and runs a retry
 * task. The objects given to the constructor must match the types that kind casts to, or onClick
 * throws ClassCastException.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.QingScanActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TaggedClickListener implements View.OnClickListener {
	/**
	 * Values 0 to 7 have their own cases; any other value is treated as the ContactProfileView
	 * case.
	 */
	public final int kind;

	public final Object target;

	public final Object argument;

	public TaggedClickListener(Object o, Object o1, int i) {
		this.kind = i;
		this.target = o;
		this.argument = o1;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
		case 0:
			FriendRequestsPanel cp = (FriendRequestsPanel) this.target;
			EditText ed = (EditText) this.argument;
			String query = ChatUtils.textOf(ed);
			// A query shorter than two characters sets an error on the field and sends nothing; a
			// longer one is URL-encoded before it is appended.
			if (query.length() < 2) {
				ed.setError("\u8bf7\u8f93\u5165\u81f3\u5c11\u4e24\u4e2a\u5b57\u7b26");
			} else {
				cp.apiClient.get(
						"/chat/people?q=" + Uri.encode(query), new ResultDispatcher(cp, ed, 13));
			}
			break;
		case 1:
			PrivacySettingsView ps = (PrivacySettingsView) this.target;
			Runnable r = (Runnable) this.argument;
			if (ps.canShowDialogs()) {
				r.run();
			}
			break;
		case 2:
			((PrivacySettingsView) this.target).showNotice((String) this.argument);
			break;
		case 3:
			QingScanActivity sa = (QingScanActivity) this.target;
			Runnable act = (Runnable) this.argument;
			if (!sa.finished) {
				act.run();
			}
			break;
		case 4:
			ContactLabelsPage lp = (ContactLabelsPage) this.target;
			JSONObject label = (JSONObject) this.argument;
			if (!lp.isActive() || lp.busy) {
				break;
			}

			// Members come from the label's users array, and names is built in the same order, so
			// a tapped item index also indexes users.
			ArrayList users = ContactLabelsPage.objectsOf(label.optJSONArray("users"));
			String[] names = new String[users.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = ChatUtils.getDisplayName((JSONObject) users.get(i));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(lp.activity)
					.setTitle(label.optString("name") + " \u00B7 " + users.size() + "\u4F4D\u8054\u7CFB\u4EBA")
					.setNegativeButton("\u5173\u95ED", null)
					.setPositiveButton(
							"\u7BA1\u7406\u6210\u5458",
							new TagDialogClickListener(lp, label, 2));
			// setMessage and setItems both fill the dialog body, so an empty label shows only the
			// message and a non-empty one shows only the list.
			if (users.isEmpty()) {
				builder.setMessage("\u6682\u65e0\u6210\u5458\uff0c\u53ef\u4ee5\u4e3a\u8fd9\u4e2a\u6807\u7b7e\u6dfb\u52a0\u597d\u53cb\u3002");
			} else {
				builder.setItems(
						names, new DialogChoiceListener(lp, users, 18));
			}
			lp.showDialog(builder.create());
			break;
		case 5:
			TradeGameView dv = (TradeGameView) this.target;
			TextView modeLabel = (TextView) this.argument;
			LinearLayout card = dv.createCard("game-order-mode-dialog");
			AlertDialog dialog = dv.createDialog(card);
			dv.addMarginedView(card, dv.createDialogHeader(dialog, "\u5F00\u5355\u65B9\u5F0F", "layers"), 0, 59);
			LinearLayout body = dv.createColumn();
			dv.setPaddingDp(body, 14, 13, 14, 21);
			// The market option gets true and the limit option false when sourceName is empty, and
			// the reverse otherwise.
			boolean limits = dv.sourceName.isEmpty();
			dv.addMarginedView(body, dv.createOptionItem("\u5E02\u4EF7\u5F00\u5355", "\u6309\u5F53\u524D\u5E02\u573A\u4EF7\u683C\u7ACB\u5373\u5F00\u5355", "marketRising", limits, new LimitPriceDialogTask(dv, modeLabel, dialog)), 0, 66);
			dv.addMarginedView(body, dv.createOptionItem("\u9650\u4EF7\u59D4\u6258", "\u8BBE\u7F6E\u6307\u5B9A\u4EF7\u683C\uFF0C\u4EF7\u683C\u5230\u8FBE\u540E\u81EA\u52A8\u5F00\u5355", "requestClock", !limits, new LimitPriceDialogTask(dv, dialog, modeLabel)), 12, 66);
			dv.addSpacedView(card, body, 0);
			dv.showDialogSized(dialog);
			break;
		case 6:
			GameRecordsView pv = (GameRecordsView) this.target;
			PositionRecord position = (PositionRecord) this.argument;
			pv.navigator.accept(position.extra);
			break;
		case 7:
			Dialog startupDialog = (AlertDialog) this.target;
			RetryDownloadTask task = (RetryDownloadTask) this.argument;
			// The dialog is dismissed before the retry task runs.
			startupDialog.dismiss();
			task.run();
			break;
		default:
			ContactProfileView profileView = (ContactProfileView) this.target;
			Runnable callback = (Runnable) this.argument;
			if (profileView.isActive()) {
				callback.run();
			}
			break;
		}
	}
}
