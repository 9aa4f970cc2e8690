/*
 * Runs one of three FriendAddView actions by code. Code 0 draws the user's own chat id as a QR
 * code in a dialog. Code 1 opens search panel 0, and every other code focuses the phone input.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class QrCodeAction implements Runnable {
  public final int action;
  public final FriendAddView owner;

  public QrCodeAction(FriendAddView owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override public void run() {
    switch (action) {
      case 0:
        FriendAddView ownerx = this.owner;
        NativeChatActivity activity = ownerx.activity;
        // Nothing happens while canSearch is false.
        if (!ownerx.canSearch()) return;
        // Without a loaded id, the user is asked to retry and /chat/me is fetched again, its reply
        // going to ResponseHandler kind 1; no dialog is shown this time.
        if (ownerx.myChatId.isEmpty()) {
          Toast.makeText(activity, "请等待期聊号加载后重试", Toast.LENGTH_SHORT).show();
          ownerx.api.get("/chat/me", new ResponseHandler(1, ownerx));
          return;
        }
        try {
          // The 320x320 matrix is copied pixel by pixel, set modules in 0xFF087E6D and the rest
          // white; the view then scales it into a 240dp-tall slot.
          final int imageDimension = 320;
          BitMatrix matrix = new QRCodeWriter().encode(ownerx.myChatId, BarcodeFormat.QR_CODE, imageDimension, imageDimension);
          Bitmap bitmap = Bitmap.createBitmap(imageDimension, imageDimension, Bitmap.Config.ARGB_8888);
          for (int y = 0; y < imageDimension; y++)
            for (int x = 0; x < imageDimension; x++)
              bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF087E6D : 0xFFFFFFFF);
          LinearLayout layout = ownerx.newColumn();
          layout.setPadding(ownerx.dp(20), ownerx.dp(12), ownerx.dp(20), ownerx.dp(12));
          ImageView imageView = new ImageView(activity);
          imageView.setImageBitmap(bitmap);
          layout.addView(imageView, new LinearLayout.LayoutParams(-1, ownerx.dp(240)));
          TextView id = ownerx.newText(16, 0xFF13263C, ownerx.myChatId);
          id.setGravity(Gravity.CENTER);
          layout.addView(id);
          Dialog qrDialog = new AlertDialog.Builder(activity)
              .setTitle("我的二维码").setView(layout)
              .setPositiveButton("关闭", null).create();
          // The dialog is tracked in dialogs, and DismissHandler kind 0 receives it when it is
          // dismissed.
          ownerx.dialogs.add(qrDialog);
          qrDialog.setOnDismissListener(new DismissHandler(ownerx, qrDialog, 0));
          qrDialog.show();
        } catch (Exception error) {
          Toast.makeText(activity, "二维码生成失败，请重试", Toast.LENGTH_SHORT).show();
        }
        return;
      case 1:
        this.owner.searchController.showPanel(0);
        return;
      default:
        this.owner.phoneInput.requestFocus();
    }
  }
}
