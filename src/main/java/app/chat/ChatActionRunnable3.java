/*
 * Runs one of many TradePanel actions picked by mode, so a single Runnable class serves many
 * buttons, posted callbacks and timers. Many modes change a field on the owner panel and then
 * redraw through refreshKeepingScroll, keepScrollPosition, rebuild or buildOrderPanel. Other modes
 * start data requests, open single-choice dialogs or build the instrument picker. All state lives
 * on the owner panel, and the runnable holds only the mode and the panel, so it can run
 * repeatedly.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ChatActionRunnable3 implements Runnable {
	/**
	 * Selects the branch in run: values 0 to 21 have their own cases, and any other value falls
	 * through to restoreFocus.
	 */
	public final int mode;

	public final TradePanel owner;

	public ChatActionRunnable3(TradePanel panel, int i) {
		this.mode = i;
		this.owner = panel;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			this.owner.isLongSelected = true;
			this.owner.refreshKeepingScroll();
			break;
		case 1:
			this.owner.isLongSelected = false;
			this.owner.refreshKeepingScroll();
			break;
		case 2:
			this.owner.activeTab = 0;
			// The offset is read before rebuild and passed to a runnable posted on the scroll
			// view, which runs only after this call and the rebuild have returned.
			int top = this.owner.scrollView.getScrollY();
			this.owner.rebuild();
			this.owner.scrollView.post(new SettingsUpdateRunnable(this.owner, top, 6));
			break;
		case 3:
			this.owner.keepScrollPosition();
			break;
		case 4:
			this.owner.activeTab = 1;
			// Same steps as mode 2, for tab 1 and with the other posted mode value.
			top = this.owner.scrollView.getScrollY();
			this.owner.rebuild();
			this.owner.scrollView.post(new SettingsUpdateRunnable(this.owner, top, 5));
			break;
		case 5:
			// A plain toggle, so running this mode twice restores the earlier state.
			this.owner.amountsHidden = !this.owner.amountsHidden;
			this.owner.keepScrollPosition();
			break;
		case 6:
			// Clamped to 1..99, so a decrement at 1 stays 1 and an increment at 99 stays 99; the
			// order panel is rebuilt even when the value did not change.
			this.owner.lots = Math.max(1, this.owner.lots - 1);
			this.owner.buildOrderPanel();
			break;
		case 7:
			this.owner.lots = Math.min(99, this.owner.lots + 1);
			this.owner.buildOrderPanel();
			break;
		case 8:
			// Called with null, unlike the pull refresh in mode 12, which passes its tracking
			// state.
			this.owner.requestGameData(null);
			break;
		case 9:
			this.owner.refreshQuotes(null);
			break;
		case 10:
			final TradePanel cp = this.owner;

			final NativeChatActivity activity = cp.activity;
			// Row positions 0..2 map to instrument slots 0, 1 and 3 of TradePanel.instruments;
			// marketLabels is indexed by the same row position.
			final int[] instrumentIndexes = new int[] {0, 1, 3};
			final String[] marketLabels = new String[] {"BTC", "XAU", "NQ"};
			// The inverse of instrumentIndexes, kept in a one-element array so the click handlers
			// and both JsonResultRunnables share and change it: instrumentIndex 3 gives row 2, 1
			// gives row 1, and any other value, 0 included, gives row 0.
			final int[] selected = new int[] {cp.instrumentIndex == 3 ? 2 : cp.instrumentIndex == 1 ? 1 : 0};
			LinearLayout box = cp.createTagCard("trade-product-picker");
			cp.setPaddingDp(box, 16, 14, 16, 16);
			AlertDialog dialog = cp.createDialog(box);

			ViewGroup heading = ChatUtils.createCenteredRow(activity);
			TextView title = cp.createStyledText("\u9009\u62e9\u4ea4\u6613\u54c1\u79cd", 23, -16749245, true);
			heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
			TextView close = cp.createTabButton("\u00D7", new TaskDispatcher(16, dialog), false);
			close.setTextSize(24.0f);
			close.setContentDescription("\u5173\u95ED\u5F39\u7A97");
			close.setBackground(ChatUtils.createRoundedBackground(activity, -1838617, 30));
			heading.addView(close, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 44.0f), ChatUtils.dpToPx(activity, 44.0f)));
			box.addView(heading);

			// These arrays are filled inside the loop; updateSelection holds the same arrays, so
			// it sees every row once the loop has stored it.
			final LinearLayout[] rows = new LinearLayout[3];
			final FrameLayout[] marks = new FrameLayout[3];
			JsonResultRunnable updateSelection = new JsonResultRunnable(cp, rows, selected, marks, 10);
			for (int index = 0; index < 3; index++) {
				MarketSnapshot market = TradePanel.instruments[instrumentIndexes[index]];
				LinearLayout row = ChatUtils.createCenteredRow(activity);
				cp.setPaddingDp(row, 13, 0, 11, 0);
				row.setFocusable(true);
				View icon = cp.createAssetIcon(market);
				final String code = market.code;
				row.addView(icon, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 33.0f), ChatUtils.dpToPx(activity, 33.0f)));
				LinearLayout nameColumn = ChatUtils.createCenteredRow(activity);
				cp.setPaddingDp(nameColumn, 10, 0, 0, 0);
				nameColumn.addView(cp.createStyledText(code, 17, -15195617, true));
				TextView description = cp.createStyledText(marketLabels[index], 14, -9076616, false);
				cp.setPaddingDp(description, 7, 0, 0, 0);
				row.addView(nameColumn, ChatUtils.addWithParams(1.0f, 0, -2, nameColumn, description));
				FrameLayout mark = new FrameLayout(activity);
				View dot = new View(activity);
				dot.setBackground(ChatUtils.createRoundedBackground(activity, -16749245, 20));
				mark.addView(dot, new FrameLayout.LayoutParams(ChatUtils.dpToPx(activity, 10.0f), ChatUtils.dpToPx(activity, 10.0f), 17));
				// 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: the dot is only visual, because the row's
				// content description already names the market.
				mark.setImportantForAccessibility(2);
				LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 19.0f), ChatUtils.dpToPx(activity, 19.0f));
				markParams.rightMargin = ChatUtils.dpToPx(activity, 6.0f);
				row.addView(mark, markParams);
				rows[index] = row;
				marks[index] = mark;
				row.setContentDescription(ChatUtils.builderOf(code, " ").append(marketLabels[index]).toString());
				final int pick = index;
				// Each row's handler gets the shared selected array, its own row position and
				// updateSelection.
				row.setOnClickListener(new ClickHandler(selected, pick, updateSelection, 3));
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 51.0f));
				// The first row gets the larger top margin, which separates the list from the
				// heading.
				rowParams.topMargin = ChatUtils.dpToPx(activity, index == 0 ? 12.0f : 6.0f);
				box.addView(row, rowParams);
			}
			// Runs once after every row exists, so the starting selection shows before the dialog
			// opens.
			updateSelection.run();

			ViewGroup actions = ChatUtils.createCenteredRow(activity);
			TextView cancel = cp.createTabButton("\u53D6\u6D88", new TaskDispatcher(16, dialog), false);
			cancel.setTextColor(-16749245);
			cancel.setBackground(cp.createBorderedBackground(-1, 24, -2824486));
			LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 46.0f), 1.0f);
			cancelParams.rightMargin = ChatUtils.dpToPx(activity, 10.0f);
			actions.addView(cancel, cancelParams);
			// Confirm receives the dialog, the row-to-slot table and the shared selection.
			TextView confirm = cp.createTabButton("\u786E\u8BA4\u9009\u62E9", new JsonResultRunnable(cp, dialog, instrumentIndexes, selected, 11), true);
			cp.styleChoiceButton(24, confirm, true);
			actions.addView(confirm, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 46.0f), 1.1f));
			LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
			actionParams.topMargin = ChatUtils.dpToPx(activity, 19.0f);
			box.addView(actions, actionParams);
			cp.showDialog(dialog);
			break;
		case 11:
			this.owner.handleBack();
			break;
		case 12:
			TradePanel panel = this.owner;
			// detailPanel holds the state of the running refresh; while it is set, a new request
			// is ignored.
			if (panel.detailPanel != null) {
				break;
			}

			if (!panel.ready || !panel.isAttachedToWindow()) {
				break;
			}

			int mode = panel.focusMode;
			// Only focus modes 0 and 1 take part in this refresh.
			if (mode != 0 && mode != 1) {
				break;
			}

			panel.reset();
			// The sequence number is raised and ordersLoading cleared before any new request
			// starts.
			++panel.ordersRequestSeq;

			panel.ordersLoading = false;
			ToggleState state = new ToggleState(panel);
			panel.detailPanel = state;
			panel.updatePullProgress(0.0);
			// state.action runs after 15 seconds unless it is removed first.
			panel.handler.postDelayed(state.action, 15000L);
			// Mode 0 also requests candles and quotes; both modes request game data.
			if (panel.focusMode == 0) {
				panel.requestCandles(state);
				panel.refreshQuotes(state);
			}

			panel.requestGameData(state);
			// The assignment always yields false, so this sets enabled to false and then branches
			// only on count: a nonzero count leaves the refresh open, and zero clears it at once.
			if ((state.enabled = false) || state.count != 0) {
				break;
			}

			panel.clearPendingRefresh(state, state.pending);
			break;

		case 13:
			this.owner.autoRefresh = true;
			this.owner.rebuild();
			break;
		case 14:
			this.owner.autoRefresh = false;
			this.owner.rebuild();
			break;
		case 15:
			this.owner.focusMode = 0;
			this.owner.rebuild();
			break;
		case 16:
			this.owner.showOrderDialog(false);
			break;
		case 17:
			this.owner.showOrderDialog(true);
			break;
		case 18:
			TradePanel trade = this.owner;
			// defaultLeverage is used as the checked index into INTERVAL_LABELS;
			// OptionClickListener mode 0 handles the pick.
			new AlertDialog.Builder(trade.activity).setTitle("K 线周期").setSingleChoiceItems(ChatUtils.INTERVAL_LABELS, trade.defaultLeverage, new OptionClickListener(trade, 0)).setNegativeButton("取消", null).show();
			break;
		case 19:
			this.owner.requestCandles(null);
			// Game data is reloaded only in focus mode 0.
			if (this.owner.focusMode == 0) {
				this.owner.requestGameData(null);
			}
			break;
		case 20:
			this.owner.orderNote = "other";
			this.owner.refreshKeepingScroll();
			break;
		case 21:
			String[] symbolNames = {"全部品种", "比特币", "黄金", "恒指"};
			TradePanel tradePanel = this.owner;
			// historySymbolFilter is the checked position among the four names;
			// OptionClickListener mode 1 handles the pick.
			new AlertDialog.Builder(tradePanel.activity).setTitle("筛选历史品种").setSingleChoiceItems(symbolNames, tradePanel.historySymbolFilter, new OptionClickListener(tradePanel, 1)).setNegativeButton("取消", null).show();
			break;
		default:
			// Any mode outside 0..21 lands here.
			this.owner.restoreFocus();
			break;
		}
	}
}
