/*
 * Applies a choice to a FundPanel, then re-runs its fundStore. Mode 0 treats value as an amount
 * option, and any other mode stores it as the history filter.
 */
package app.chat;

public final class ValueRunnable implements Runnable {
   public final int mode;
   public final FundPanel target;
   public final int value;

   public ValueRunnable(FundPanel target, int value, int mode) {
      this.mode = mode;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            FundPanel panel = this.target;
            int index = this.value;
            boolean custom;
            // Index 5 selects a custom amount; the others pick a preset.
            if (index == 5) {
               custom = true;
            } else {
               custom = false;
            }

            panel.customAmountMode = custom;
            if (!custom) {
               // Only indexes other than 5 read amountPresets, so they must lie within that array.
               // In custom mode, presetAmount keeps its old value.
               panel.presetAmount = FundPanel.amountPresets[index];
            }

            panel.fundStore.run();
            break;
         default:
            FundPanel fundPanel = this.target;
            fundPanel.historyFilter = this.value;
            fundPanel.fundStore.run();
      }

   }
}
