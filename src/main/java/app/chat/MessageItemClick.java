/*
 * Click listener for picked moment images: kind 0 removes one picked image, and any other kind
 * opens that image in a full-width preview dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

public final class MessageItemClick implements View.OnClickListener {
    public final int kind;
    public final MomentsView owner;
    public final JSONObject message;

    public MessageItemClick(MomentsView owner, JSONObject message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void onClick(View clickedView) {
        switch (kind) {
            case 0: {
                MomentsView moments = owner;
                // Removal is refused while uploading or publishing. Otherwise the image object is
                // taken out of selectedImages and the remaining thumbnails are redrawn.
                if (!moments.uploading && !moments.publishing) {
                    moments.selectedImages.remove(message);
                    moments.renderImages();
                }
                break;
            }
            default: {
                MomentsView moments = owner;
                Activity activity = moments.activity;
                FrameLayout container = new FrameLayout(activity);
                container.setBackgroundColor(0xff172a25);
                ImageView preview = new ImageView(activity);
                preview.setAdjustViewBounds(true);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String avatarUrl = MomentsView.momentImagePath(message);
                moments.imageLoader.loadThumbnail(preview, avatarUrl);
                // The preview fills the width and is 360dp tall; FIT_CENTER keeps the whole image
                // visible.
                container.addView(preview, new FrameLayout.LayoutParams(
                        -1, moments.dp(360)));
                // The dialog is created but not shown here; it is handed to trackDialog.
                moments.trackDialog(new AlertDialog.Builder(activity).setView(container)
                        .setPositiveButton("关闭", null).create());
            }
        }
    }
}
