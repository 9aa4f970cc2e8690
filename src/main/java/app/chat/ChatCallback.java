/*
 * Turns chat service events into updates on NativeChatActivity and opens the tool screens.
 * Received actions are applied one by one, and change notices are merged into a single delayed
 * reload. Connection or logout changes either send the user to login or reload messages. openTool
 * either starts another activity or rebuilds the current page as an in-place market view with an
 * AI analysis header.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.AcademyActivity;
import cn.cyvenor.qingchat.FinanceMarketActivity;
import cn.cyvenor.qingchat.LiveDemoActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatCallback implements ChatStateCallback {
   public final NativeChatActivity activity;

   public ChatCallback(NativeChatActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDataReceived(JSONArray actions) {
      // Entries that are not JSON objects are skipped, and an empty array changes nothing. Each
      // action is applied before its role update.
      for(int i = 0; i < actions.length(); ++i) {
         JSONObject action = actions.optJSONObject(i);
         if (action != null) {
            this.activity.applyMessageAction(action);
            this.activity.updateServiceRole(action);
         }
      }

   }

   @Override
   public void onChanged() {
      NativeChatActivity activity = this.activity;
      // The flag lets repeated changes queue only one delayed reload, 30 ms later, until something
      // clears it.
      if (!activity.refreshScheduled) {
         activity.refreshScheduled = true;
         activity.uiHandler.postDelayed(new TaskDispatcher(21, this), 30L);
      }

   }

   @Override
   public void onStateChanged(boolean connected, boolean loggedOut) {
      NativeChatActivity activity = this.activity;
      // Logout wins over a connection. With neither, messages reload only while the screen is resumed.
      if (loggedOut) {
         activity.showLoginPage(true);
      } else if (connected) {
         activity.showError("");
         activity.loadMessages(false);
      } else if (activity.resumed) {
         activity.loadMessages(false);
      }

   }

   public void openTool(int tool) {
      NativeChatActivity activity = this.activity;
      // Tool 0 opens the finance screen, 2 the calendar fragment and 3 builds the market page.
      // Every other value, 1 included, opens the academy screen.
      if (tool == 0) {
         activity.startActivity(new Intent(activity, FinanceMarketActivity.class));
      } else if (tool == 2) {
         activity.startActivity((new Intent(activity, LiveDemoActivity.class)).putExtra("fragment", "calendar"));
      } else if (tool == 3) {
         activity.tabMode = 4;
         // The old input field and market panel references are dropped before buildPage rebuilds
         // the page, and the header bar is hidden afterwards.
         activity.inputField = null;
         activity.marketPanel = null;
         activity.buildPage("行情", "", false);
         activity.headerBar.setVisibility(8);
         MarketPanel panel = activity.marketPanel = new MarketPanel(activity, activity.currentUserId(), new ChatActionRunnable(activity, 15));
         activity.contentColumn.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1.0F));
         activity.addBottomBar(4);
         ViewGroup bottomBar = activity.bottomBar;
         // After addBottomBar(4), the last and second-to-last bottom tabs are handed to the mode
         // listener. The bar needs at least two children, or these lookups return null.
         View lastTab = bottomBar.getChildAt(bottomBar.getChildCount() - 1);
         bottomBar = activity.bottomBar;
         View previousTab = bottomBar.getChildAt(bottomBar.getChildCount() - 2);
         MarketPanel market = activity.marketPanel;
         market.modeListener = new ActionConsumer(lastTab, previousTab, 2);
         market.currentCallback = new ChatActionRunnable(activity, 25);
         market.switchMode("assistant");
         // Header with a single-line, auto-sized title above the analysis view.
         Activity host = market.activity;
         ViewGroup header = ChatUtils.createTitleBar(host, "AI 分析", new DialogRunnable3(market, 1), null);
         TextView title = (TextView) header.getChildAt(0);
         FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
         // The title is inset 52 dp on each side and kept to one line. It shrinks from 18 to 14 in
         // steps of 1, where unit 2 is SP.
         titleParams.leftMargin = market.dp(52);
         titleParams.rightMargin = market.dp(52);
         title.setLayoutParams(titleParams);
         title.setMaxLines(1);
         title.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, 2);
         // The 54 dp header comes first. The message view below has height 0 and weight 1, so it
         // fills the rest of the panel.
         market.addView(header, new LinearLayout.LayoutParams(-1, market.dp(54)));
         market.addView(new ChatMessageView(host), new LinearLayout.LayoutParams(-1, 0, 1.0F));
      } else {
         activity.startActivity((new Intent(activity, AcademyActivity.class)));
      }
   }
}
