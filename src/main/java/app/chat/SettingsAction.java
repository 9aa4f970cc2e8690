package app.chat;

import org.json.JSONObject;

/**
 * Kind 0 submits the settings, 1 lowers the pause loss count by one, and any other kind raises it
 * by one.
 */
public final class SettingsAction implements Runnable {
  public final int kind;
  public final OrderService owner;

  public SettingsAction(OrderService owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override public void run() {
    switch (kind) {
      case 0:
        {
          OrderService owner = this.owner;
          long coinCents = OrderService.parseAmount(owner.dailyLimitInput);
          long lossCents = OrderService.parseAmount(owner.dailyLossInput);
          // Nothing is sent unless both daily inputs parse to a positive amount.
          if (coinCents > 0 && lossCents > 0)
            owner.host.accept(ApiClient.jsonOf(
                "symbol", OrderService.coinCodes[owner.selectedCoin],
                "stakeCents", OrderService.coinLimits[owner.selectedAmount],
                "startMinute", owner.startMinutes < 0 ? JSONObject.NULL : owner.startMinutes,
                "endMinute", owner.endMinutes < 0 ? JSONObject.NULL : owner.endMinutes,
                "dailyStakeCents", coinCents, "dailyLossCents", lossCents,
                "streak", owner.pauseLossCount, "pause", owner.autoPauseSwitch.isChecked(),
                "orderAlerts", owner.orderAlertSwitch.isChecked(),
                "voice", owner.voiceSwitch.isChecked(),
                "dailyAlerts", owner.dailySettleSwitch.isChecked()));
          return;
        }
      case 1:
        {
          OrderService owner = this.owner;
          owner.setPauseLossCount(owner.pauseLossCount - 1);
          return;
        }
      default:
        {
          OrderService owner = this.owner;
          owner.setPauseLossCount(owner.pauseLossCount + 1);
        }
    }
  }
}
