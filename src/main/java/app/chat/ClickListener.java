/*
 * Routes clicks to a VideoPlayer: mode 0 shows or hides its controls by inverting controlsVisible,
 * and any other mode calls prepare.
 */
package app.chat;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
   public final int mode;
   public final VideoPlayer owner;

   public ClickListener(VideoPlayer owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            VideoPlayer player = this.owner;
            player.setControlsVisible(!player.controlsVisible);
            break;
         default:
            this.owner.prepare();
      }

   }
}
