package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Taps on the game page: kind 0 picks the funding source, kind 1 shows the game rules, kind 2 opens
 * the product picker.
 */
public final class DialogClickListener3 implements View.OnClickListener, DialogInterface.OnClickListener {
    public final TradeGameView game;
    public final int kind;

    public DialogClickListener3(TradeGameView game, int kind) {
        this.game = game;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                new AlertDialog.Builder(game.activity).setTitle("资金来源")
                        .setItems(new String[]{ChatUtils.fundingLabel(1), ChatUtils.fundingLabel(2), ChatUtils.fundingLabel(3)}, this)
                        .setNegativeButton("取消", null).show();
                break;
            case 1:
                new AlertDialog.Builder(game.activity).setTitle("游戏规则")
                        .setMessage("订单持续持有，直到服务器收到的行情触及正向或反向目标。")
                        .setPositiveButton("关闭", null).show();
                break;
            default:
                game.userStore.run();
                break;
        }
    }

    /** The chosen funding source; sources are numbered from 1. */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        game.fundSource = which + 1;
        game.refreshSourceLabel();
        game.refreshView();
    }
}
