package app.chat;

import android.view.View;

/**
 * Click listener for an entry-mode tile: preview tiles only show a notice,
 * the others switch the panel's mode and rebuild it.
 */
public final class ModeClickListener implements View.OnClickListener {
    public final TradePanel host;
    public final boolean preview;
    public final String label;
    public final int type;

    public ModeClickListener(int type, String label, TradePanel host, boolean preview) {
        this.host = host;
        this.preview = preview;
        this.label = label;
        this.type = type;
    }

    @Override
    public final void onClick(View v) {
        final TradePanel host = this.host;
        // Preview tiles only show a notice and leave the panel's state untouched.
        if (preview) {
            String openLabel = label;
            host.showDemoDialog(openLabel, "此处为" + openLabel + "入口预览，暂未接入资金服务。");
            return;
        }
        final int pick = type;
        host.activeTab = pick;
        // The order count is reset. Type 4 starts with the first item selected; other types start
        // with none (-1). rebuild runs after all state is set.
        host.maxOrderCount = 0;
        host.selectedIndex = (pick == 4) ? 0 : -1;
        host.rebuild();
    }
}
