package androidx.activity;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import app.chat.BalanceAction;
import app.chat.ChatUtils;
import app.chat.ChoiceClickListener;
import app.chat.DateRangeSelector;
import app.chat.FundPanel;
import app.chat.GameRecordsView;
import app.chat.RunnableTask;
import app.chat.TradePanel;
import app.chat.UiTask;
import app.chat.widget.AppSession;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.YearMonth;

/**
 * One runnable for several small jobs of the app; kind fixes how the three arguments are cast.
 * Kind 3 picks a range tab of the profit calendar, 4 decodes a home card icon off the main thread,
 * 5 reads a payout QR image off the main thread, 6 opens a records filter list and 7 picks the
 * profit curve range (3 asks for a custom start and end date).
 */
public final class k_2 implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public k_2(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    public k_2(Object first, int second, Object third, int kind) {
        this(first, (Object) Integer.valueOf(second), third, kind);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                AppSession calendar = (AppSession) first;
                int tab = (Integer) second;
                YearMonth currentMonth = (YearMonth) third;
                calendar.mode = tab;
                // Tab 2 is last month; the others show the current month.
                calendar.setRange(tab == 2 ? currentMonth.minusMonths(1L) : currentMonth, currentMonth);
                break;
            }
            case 4: {
                Resources resources = (Resources) first;
                ImageView icon = (ImageView) third;
                Bitmap bitmap = BitmapFactory.decodeResource(resources, (Integer) second);
                if (bitmap != null) icon.post(new UiTask(icon, bitmap, 3));
                break;
            }
            case 5: {
                FundPanel panel = (FundPanel) first;
                Uri uri = (Uri) second;
                int paymentMethod = (Integer) third;
                Bitmap bitmap = null;
                try {
                    // Large photos are read at most 1600 px on the longer side.
                    bitmap = ChatUtils.decodeScaled(panel.activity.getContentResolver(), uri, 1600);
                    if (bitmap != null) {
                        // Only a picture that holds a readable QR code is taken as a payout code.
                        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
                    }
                } catch (Exception unreadable) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    panel.activity.runOnUiThread(new BalanceAction(panel, 3));
                    break;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                String encoded = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                panel.activity.runOnUiThread(new RunnableTask(panel, paymentMethod, bitmap, encoded, 5));
                break;
            }
            case 6: {
                GameRecordsView view = (GameRecordsView) first;
                String[][] options = (String[][]) second;
                int index = (Integer) third;
                new AlertDialog.Builder(view.context).setItems(options[index],
                        new ChoiceClickListener(view, index)).setNegativeButton("取消", null).show();
                break;
            }
            default: {
                TradePanel panel = (TradePanel) first;
                int range = (Integer) second;
                LocalDate today = (LocalDate) third;
                if (range == 3) {
                    panel.showDatePicker("选择开始日期", panel.date != null ? panel.date : today.minusDays(29L), today,
                            new DateRangeSelector(panel, today, 0));
                } else {
                    panel.rangeIndex = range;
                    panel.restoreFocus();
                }
                break;
            }
        }
    }
}
