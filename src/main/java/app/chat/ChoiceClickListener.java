/*
 * Dialog click listener that writes the chosen index into target.filters at slot which, resets
 * target.page to 0 and reloads the current tab through setTab.
 */
package app.chat;

import android.content.DialogInterface;

/** 筛选选项点击 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final GameRecordsView target;
    public final int which;
    public ChoiceClickListener(GameRecordsView target, int which) { this.target = target; this.which = which; }

    /** 记录所选筛选项，回到第一页并重新加载当前标签。 */
    @Override public void onClick(DialogInterface dialog, int index) {
        target.filters[which] = index; target.page = 0; target.setTab(target.tab);
    }
}
