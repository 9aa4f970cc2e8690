/*
 * Runs one of three GameSettingsView actions. Kind 0 checks the amounts and sends all settings to
 * host as one JSON object. Kind 1 lowers the loss-streak pause count by one and every other kind
 * raises it by one, both through setPauseLossCount.
 */
package app.chat;

import org.json.JSONObject;

public final class SettingsAction implements Runnable {
  public final int kind;
  public final GameSettingsView owner;

  public SettingsAction(GameSettingsView owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override public void run() {
    switch (kind) {
      case 0:
        {
          GameSettingsView owner = this.owner;
          // Both daily amounts are parsed into cents, and the settings are sent only when both are
          // positive; otherwise nothing happens and no message is shown.
          long coinCents = GameSettingsView.parseAmount(owner.dailyLimitInput);
          long lossCents = GameSettingsView.parseAmount(owner.dailyLossInput);
          if (coinCents > 0 && lossCents > 0)
            owner.host.accept(ApiClient.jsonOf(
                "symbol", GameSettingsView.coinCodes[owner.selectedCoin],
                "stakeCents", GameSettingsView.coinLimits[owner.selectedAmount],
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
          GameSettingsView owner = this.owner;
          owner.setPauseLossCount(owner.pauseLossCount - 1);
          return;
        }
      default:
        {
          GameSettingsView owner = this.owner;
          owner.setPauseLossCount(owner.pauseLossCount + 1);
        }
    }
  }
}
