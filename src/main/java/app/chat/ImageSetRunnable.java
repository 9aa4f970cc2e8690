/*
 * The runnable carries everything it needs in final fields that the constructor sets once, so it
 * can be posted and run later. run copies them into locals and decides only at that moment whether
 * the bitmap may still be shown.
 */
package app.chat;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Shows a loaded bitmap, unless the loader is closed or the view is now bound to another request. */
public final class ImageSetRunnable implements Runnable {
  public final int mode;
  public final ImageLoader loader;
  public final StateHolder request;
  public final ImageView target;
  public final Bitmap bitmap;

  public ImageSetRunnable(ImageLoader loader, StateHolder request, ImageView target, Bitmap image, int mode) {
    this.mode = mode;
    this.loader = loader;
    this.request = request;
    this.target = target;
    bitmap = image;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        ImageLoader loader = this.loader;
        StateHolder request = this.request;
        ImageView target = this.target;
        Bitmap bitmap = this.bitmap;
        // The tag test compares references, so a view whose tag now refers to another request
        // keeps its newer image. Mode 0 and every other mode run this same check before setting
        // the bitmap.
        if (loader.closed || request.active || target.getTag() != request) {
          break;
        }
        target.setImageBitmap(bitmap);
        break;
      }
      default: {
        ImageLoader loader2 = this.loader;
        StateHolder request2 = this.request;
        ImageView target2 = this.target;
        Bitmap bitmap2 = this.bitmap;
        if (loader2.closed || request2.active || target2.getTag() != request2) {
          break;
        }
        target2.setImageBitmap(bitmap2);
        break;
      }
    }
  }
}
