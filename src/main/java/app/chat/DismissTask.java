/*
 * Wraps a BonusDetailDialog's close and ledger-reload actions so either can be passed wherever a
 * Runnable is expected.
 */
package app.chat;

import android.app.Dialog;

/**
 * kind 0：关闭 target 的对话框；其余：调用 target.loadLedger()。
 */
public final class DismissTask implements Runnable {
  public final int kind;
  public final BonusDetailDialog target;

  public DismissTask(BonusDetailDialog target, int kind) {
    super();
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        BonusDetailDialog dialog0 = target;
        Dialog loading = dialog0.dialog;
        // When no dialog is set, kind 0 does nothing.
        if (loading != null) {
          loading.dismiss();
        }
        return;
      default:
        target.loadLedger();
    }
  }
}
