/*
 * Routes taps on trading-panel choices to five behaviours picked by mode, each applying the stored
 * value to the shared TradePanel. Modes 0 and 1 change the focus or trading mode and reload data.
 * Modes 2 and 3 change the state filter while keeping the scroll position, except that mode 2 with
 * value 3 lists analysts instead. Any other mode sets the market type and restores the scroll
 * offset after a rebuild.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class ChoiceClickListener2 implements View.OnClickListener {
  public final int mode;
  public final TradePanel panel;
  public final int value;

  public ChoiceClickListener2(TradePanel panel, int value, int mode) {
    this.mode = mode;
    this.panel = panel;
    this.value = value;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0: {
        TradePanel panel = this.panel;
        int mode = this.value;
        // A repeat tap on the choice already focused while tab 0 is shown does nothing, so candles
        // and quotes are not fetched again.
        if (panel.focusMode == mode && panel.activeTab == 0)
          break;
        panel.reset();
        panel.focusMode = mode;
        panel.activeTab = 0;
        panel.rebuild();
        panel.requestCandles(null);
        panel.refreshQuotes(null);
        break;
      }
      case 1: {
        int type = value;
        TradePanel panel2 = this.panel;
        panel2.setMode(type, panel2.defaultLeverage);
        break;
      }
      case 2: {
        TradePanel panel = this.panel;
        int filter = value;
        // Value 3 is not a filter; it opens the analyst dialog and leaves stateFilter unchanged.
        if (filter == 3) {
          // A LinkedHashSet drops repeated names but keeps first-seen order, so each analyst
          // appears once in the dialog.
          Set<String> authors = new LinkedHashSet<>();
          for (JSONObject settings : (List<JSONObject>) TradePanel.SAMPLE_SIGNALS) {
            String analyst = settings.optString("analyst");
            int length = analyst.length();
            // 跳过空白或占位符“—”的分析师名
            for (int offset = 0; offset < length; ) {
              int codePoint = analyst.codePointAt(offset);
              if (!Character.isWhitespace(codePoint)) {
                if (!"\u2014".equals(analyst))
                  authors.add(analyst);
                break;
              }
              offset += Character.charCount(codePoint);
            }
          }
          new AlertDialog.Builder(panel.activity).setTitle("分析师团队").setMessage("示例作者\n" + String.join("\n", authors)).setPositiveButton("关闭", null).show();
        } else {
          panel.stateFilter = filter;
          panel.refreshKeepingScroll();
        }
        break;
      }
      case 3: {
        int state = value;
        TradePanel panel = this.panel;
        panel.stateFilter = state;
        panel.refreshKeepingScroll();
        break;
      }
      default: {
        TradePanel panel = this.panel;
        int market = this.value;
        panel.marketType = market;
        // The scroll position is read before rebuild and reapplied by a runnable queued on the
        // scroll view, so it runs after the rebuild.
        int offset = panel.scrollView.getScrollY();
        panel.rebuild();
        panel.scrollView.post(new SettingsUpdateRunnable(panel, offset, 2));
      }
    }
  }
}
