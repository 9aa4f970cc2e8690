/*
 * Static helpers for a chat client that also draws market charts and installs its own updates. The
 * pending-message helpers work as a set. buildSyncPayload trims messages and pools their sender
 * images into an index table, while extractMessages and parsePendingMessages read that shape back.
 * mergeMessages folds a server page into the local list and keeps unsent copies. uploadFile
 * streams a content URI as multipart data after checking server-supplied limits, and
 * prepareAndUploadFile first re-encodes camera photos through preparePhotoUpload; getCandles
 * validates bars that sma, ema, rsi and macd turn into NaN-padded indicator series.
 * downloadPackage resumes or restarts an update download, verifySha256 checks it, and the rest
 * builds small views and display strings.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.lifecycle.f_2;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cn.cyvenor.qingchat.NativeChatActivity;

import sort.ChineseNameComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so callers use it without an instance; the
 * two interval arrays are its only fields.
 */
public abstract class ChatUtils {
    /**
     * INTERVALS and INTERVAL_LABELS are parallel: one index picks both the server interval code
     * and its label, so both arrays must keep the same order and length. Index 8 lies past both
     * arrays; getCandlesPath and getCandles treat it specially and build it from the "1h" series
     * at index 4.
     */
    public static final String[] INTERVALS = {"1m", "5m", "15m", "30m", "1h", "4h", "1d", "1w"};
    public static final String[] INTERVAL_LABELS = {"分时", "5分", "15分", "30分", "1小时", "4小时", "日线", "周线"};

    /**
     * Prefers the trimmed remark and falls back to the trimmed name, so a remark of only spaces
     * counts as absent; with neither set the result is the empty string.
     */
    public static String getDisplayName(JSONObject contact) {
        String remark = ApiClient.optStringOrEmpty("remark", contact).trim();
        return remark.isEmpty() ? ApiClient.optStringOrEmpty("name", contact).trim() : remark;
    }

    public static String getCandlesPath(int intervalIndex, String symbol) {
        // Example: index 2 with symbol X gives "/market/candles?symbol=X&interval=15m". Index 8
        // requests "1h" bars, which getCandles later pairs, and any index outside 0 to 8 throws
        // from the array access.
        String interval = intervalIndex == 8 ? "1h" : INTERVALS[intervalIndex];
        return builderOf("/market/candles?symbol=", symbol, "&interval=").append(interval).toString();
    }

    public static JSONObject prepareAndUploadFile(Context context, String recipient, Uri uri, boolean keepOriginal,
                                                  f_2 notifyProgress) throws IOException, URISyntaxException, JSONException {
        String mime = context.getContentResolver().getType(uri);
        // Only a JPEG, HEIC or HEIF photo sent without keepOriginal is re-encoded by
        // preparePhotoUpload. Every other type, and any photo with keepOriginal set, is wrapped as
        // is with no backing file, and try-with-resources closes the wrapper once uploadFile
        // returns or throws.
        try (TempUriFile ignored = keepOriginal || (!"image/jpeg".equals(mime) && !"image/heic".equals(mime)
                && !"image/heif".equals(mime)) ? new TempUriFile(uri, null) : preparePhotoUpload(context, uri)) {
            // Sent as a chat file, never as a moment image, using whichever URI the wrapper holds.
            return uploadFile(context, recipient, ignored.uri, false, notifyProgress);
        }
    }

    /**
     * Turns a server candle response into an unmodifiable list of Candle objects. Any response for
     * another symbol or interval gives an empty list, so a stale response is not drawn on the
     * wrong chart.
     */
    public static List getCandles(JSONObject candles, String symbol, int intervalIndex) {
        if (intervalIndex == 8) {
            // Two-hour bars are built by pairing aligned one-hour bars.
            List hours = getCandles(candles, symbol, 4);
            // Collects the paired bars; each pair becomes one bar stamped with the first bar's
            // time.
            ArrayList<Candle> weeks = new ArrayList<>();
            for (int index = 0; index < hours.size(); index++) {
                Candle first = (Candle) hours.get(index);
                // Only a bar whose time is a whole multiple of two hours since the epoch can open
                // a pair. An unaligned bar that was not already taken as a second half is skipped.
                if (first.time % 7200000L != 0L) continue;
                Candle second = index + 1 < hours.size() ? (Candle) hours.get(index + 1) : null;
                // The final aligned bar with nothing after it is kept on its own and marked with
                // flag true.
                if (second == null) {
                    weeks.add(new Candle(first.time, first.open, first.high, first.low, first.close, first.volume, true));
                    continue;
                }
                // If the next bar is not exactly one hour later, the aligned bar is dropped rather
                // than shown as a half-filled pair. The loop then moves on to that next bar, which
                // may itself be aligned.
                if (second.time != first.time + 3600000L) continue;
                // Worked pair: 00:00 (open 10, high 12, low 9, close 11, volume 5) and 01:00 (high
                // 13, low 10, close 12, volume 7) give one bar at 00:00 with open 10, high 13, low
                // 9, close 12 and volume 12. An unknown volume (-1) on either side makes the sum
                // -1, and the flag comes from the second bar.
                weeks.add(new Candle(first.time, first.open, Math.max(first.high, second.high),
                        Math.min(first.low, second.low), second.close,
                        first.volume >= 0 && second.volume >= 0 ? first.volume + second.volume : -1, second.flag));
                // Skips the second bar so it is not tested again as the start of another pair.
                index++;
            }
            return Collections.unmodifiableList(new ArrayList<>(weeks));
        }
        // The response must match both the requested symbol and the interval code at
        // intervalIndex; a null response or any mismatch gives an empty list.
        if (candles == null || !symbol.equals(candles.optString("symbol"))
                || !INTERVALS[intervalIndex].equals(candles.optString("interval"))) {
            return Collections.emptyList();
        }
        JSONArray array = candles.optJSONArray("bars");
        if (array == null) return Collections.emptyList();
        ArrayList<Candle> bars = new ArrayList<>();
        // Times must rise strictly. Starting at 0 also rejects a bar with no "at", because optLong
        // then yields 0.
        long lastBar = 0;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            long id = item.optLong("at");
            double open = item.optDouble("open"), high = item.optDouble("high");
            double low = item.optDouble("low"), close = item.optDouble("close");
            // A bar is kept only if its prices are consistent: finite high, positive low, and open
            // and close between low and high. A missing price reads as NaN, which fails every
            // comparison, so that bar is skipped too; open 10, high 9, close 9.5, low 8 is dropped
            // because high is below open.
            if (!(id > lastBar && Double.isFinite(high) && low > 0 && open >= low && close >= low
                    && high >= open && high >= close)) continue;
            // A missing "ticks" becomes -1, the unknown-volume value that the pairing code above
            // checks for.
            bars.add(new Candle(id, open, high, low, close, item.optInt("ticks", -1), item.optBoolean("openBar")));
            lastBar = id;
        }
        return Collections.unmodifiableList(new ArrayList<>(bars));
    }

    /**
     * Reads the image at uri, downsampled by powers of two until its longer side is at most maxSide
     * px (a 4000x3000 image at 1600 goes 1 → 2 → 4 and comes out about 1000x750); null when it is no
     * readable image. The first pass reads only the dimensions and consumes its stream, so the
     * second decode opens a new one.
     */
    public static Bitmap decodeScaled(ContentResolver resolver, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        // Bytes that are not a decodable image leave both dimensions non-positive, so the method
        // returns before any pixels are decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) options.inSampleSize *= 2;
        try (InputStream stream = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Re-encodes a camera photo into an upright temporary JPEG in the cache's "capture" folder and
     * returns it wrapped with a FileProvider URI. The source is opened three times: once for
     * bounds, once for the EXIF orientation and once for a subsampled decode. The decoded image is
     * then rotated and scaled in one createBitmap call, and the caller closes the returned
     * wrapper.
     */
    private static TempUriFile preparePhotoUpload(Context context, Uri photo) throws IOException,
            URISyntaxException, JSONException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(photo)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Refuses unreadable images and anything over 100 megapixels before any pixel memory is
        // allocated. The product is taken in long so a huge width times height cannot overflow
        // int.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            throw new IOException("照片尺寸过大或无法读取，请选择其他图片");
        }
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 2560) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;

        int orientation;
        // The orientation is read from a fresh stream because the bounds pass consumed the first
        // one; a photo without the tag counts as normal.
        try (InputStream input = context.getContentResolver().openInputStream(photo)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(photo)) {
            decoded = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (decoded == null) throw new IOException("无法解码照片");
        // Declared outside the try so the catch can delete a half-written file.
        File photoFile = null;
        try {
            Matrix transform = new Matrix();
            // Each case builds the matrix that maps the stored pixels to upright: the flips mirror
            // one axis, the rotations use the EXIF angle, and the two transposed cases rotate and
            // then mirror horizontally. The postScale added below applies after whichever of these
            // was set.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
                case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    transform.setRotate(90);
                    transform.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    transform.setRotate(270);
                    transform.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(270);
                default -> {
                }
            }
            // The second shrink is exact: it caps the longer side at 1920 px and never enlarges. A
            // 2500x1875 decode gets scale 0.768 and comes out 1920x1440, while the 1500x1000
            // decode above keeps scale 1.
            float scale = Math.min(1f, 1920f / Math.max(decoded.getWidth(), decoded.getHeight()));
            transform.postScale(scale, scale);
            // filter true smooths the scaled pixels. createBitmap can hand back the same object
            // when the matrix changes nothing, which is why the source is recycled only when a
            // different bitmap came back.
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                    transform, true);
            if (rotated != decoded) {
                decoded.recycle();
                decoded = rotated;
            }
            File directory = new File(context.getCacheDir(), "capture");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法准备照片");
            photoFile = File.createTempFile("photo-", ".jpg", directory);
            try (OutputStream output = new FileOutputStream(photoFile)) {
                // Quality is 84. A false return from compress becomes an IOException, so a file
                // that was not fully written is not handed on.
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, 84, output)) {
                    throw new IOException("照片处理失败");
                }
            }
            // The authority is the package name plus ".capture"; getUriForFile needs a
            // FileProvider entry with that authority covering this folder, or it throws.
            return new TempUriFile(FileProvider.getUriForFile(context,
                    context.getPackageName() + ".capture", photoFile), photoFile);
        } catch (Exception error) {
            // On any failure after the temp file exists it is deleted, and the same exception is
            // rethrown so callers see the original cause.
            if (photoFile != null) {
                //noinspection ResultOfMethodCallIgnored
                photoFile.delete();
            }
            throw error;
        } finally {
            // Runs on success and failure alike. By this point decoded refers to the final bitmap,
            // whose pixels have already been written to the file when the method succeeds.
            decoded.recycle();
        }
    }

    /**
     * Reads a stored pending-message list in either shape: the compact object written by
     * buildSyncPayload, with pooled avatars, or a plain JSON array. Every entry still carrying a
     * local_status is marked failed. Malformed JSON, including a bad avatar index, returns
     * whatever was collected before the error, which is normally an empty list.
     */
    public static ArrayList parsePendingMessages(String value) {
        ArrayList<JSONObject> messages = new ArrayList<>();
        try {
            JSONArray array = value.trim().startsWith("{")
                    ? extractMessages(new JSONObject(value)) : new JSONArray(value);
            for (int index = 0; index < array.length(); index++) {
                JSONObject message = array.optJSONObject(index);
                if (message == null) continue;
                if (message.has("local_status")) message.put("local_status", "failed");
                messages.add(message);
            }
        } catch (JSONException ignored) {
        }
        return messages;
    }

    public static LinearLayout createCenteredRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Relative strength index with Wilder smoothing: the first period changes are averaged, and
     * after that each new change moves the averages by 1/period of the gap. Output is NaN before
     * index period, and 50 when the window had no movement. With period 2 over 10, 11, 10.5, gains
     * are 0.5 and losses 0.25 at index 2, giving 100 × 0.5 / 0.75 ≈ 66.7.
     */
    public static double[] rsi(double[] values, int period) {
        double[] output = createNaNArray(values.length);
        double gains = 0, losses = 0;
        for (int i = 1; i < values.length; i++) {
            double change = values[i] - values[i - 1];
            if (i <= period) {
                gains += Math.max(0, change) / period;
                losses += Math.max(0, -change) / period;
            } else {
                gains += (Math.max(0, change) - gains) / period;
                losses += (Math.max(0, -change) - losses) / period;
            }
            if (i >= period) {
                double total = gains + losses;
                // 100 × gains / (gains + losses) equals the usual 100 − 100 / (1 + gains /
                // losses), but it stays defined when losses are zero.
                output[i] = total == 0 ? 50 : 100 * gains / total;
            }
        }
        return output;
    }

    /**
     * A message counts as sent once it has a server id and no local_status. mergeMessages and
     * parsePendingMessages use local_status to mark copies held only on this device.
     */
    public static boolean isSentMessage(JSONObject message) {
        return !ApiClient.optStringOrEmpty("id", message).isEmpty()
                && ApiClient.optStringOrEmpty("local_status", message).isEmpty();
    }

    public static GradientDrawable createRoundedBackground(Context context, int color, int radiusDp) {
        GradientDrawable drawable = solidDrawable(color);
        // The radius goes through dpToPx, so the corner keeps the same physical size on every
        // screen density.
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /**
     * Recallable only if sent, not already recalled (recalled_at missing or 0) and not a call
     * record (call_kind missing or JSON null).
     */
    public static boolean isRecallableMessage(JSONObject message) {
        return isSentMessage(message) && message.optLong("recalled_at") == 0
                && message.isNull("call_kind");
    }

    /**
     * Builds a scrollable dialog from the "terms" or "privacy" array in the legal.json asset, and
     * any other kind does nothing. Each section becomes a numbered bold title followed by
     * selectable paragraphs, with padding derived from 20 dp.
     */
    public static void showLegalDialog(Activity activity, String kind) {
        if (!kind.equals("terms") && !kind.equals("privacy")) return;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = createVerticalLayout(activity);
        int pad = dpToPx(activity, 20);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        // The asset is read through ApiClient.readLimited with a 256 KiB cap. Any failure, from a
        // missing asset to a missing key, lands in the catch, which appends the fallback text
        // after whatever sections were already added.
        try (InputStream input = activity.getAssets().open("legal.json")) {
            JSONArray sections = new JSONObject(new String(ApiClient.readLimited(input, 256 * 1024),
                    StandardCharsets.UTF_8)).getJSONArray(kind);
            for (int index = 0; index < sections.length(); index++) {
                JSONObject section = sections.getJSONObject(index);
                // Numbering starts at 1, so the first section's title is prefixed with "1. ".
                TextView title = createTextView(activity, (index + 1) + ". "
                        + section.getString("title"), 17, 0xFF075B45);
                title.setTypeface(null, Typeface.BOLD);
                title.setPadding(0, pad, 0, pad / 2);
                body.addView(title);
                JSONArray paragraphs = section.getJSONArray("paragraphs");
                for (int at = 0; at < paragraphs.length(); at++) {
                    TextView text = createTextView(activity, paragraphs.getString(at), 15,
                            0xFF172922);
                    text.setTextIsSelectable(true);
                    text.setLineSpacing(dpToPx(activity, 5), 1);
                    text.setPadding(0, 0, 0, pad / 2);
                    body.addView(text);
                }
            }
        } catch (Exception ignored) {
            body.addView(createTextView(activity, "文件暂时无法打开，请稍后重试。", 15,
                    0xFF172922));
        }
        new AlertDialog.Builder(activity)
                .setTitle(kind.equals("terms") ? "用户协议" : "隐私政策")
                .setView(scroll).setPositiveButton("关闭", null).show();
    }

    /**
     * Sizes of 0 or less read as not yet known. Units step by 1024 and use Locale.ROOT so the
     * decimal separator is a dot: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes <= 0) return "大小待同步";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    /** Short text preview of a message. */
    public static String getMessagePreview(JSONObject message) {
        String text = ApiClient.optStringOrEmpty("body", message);
        // Message text wins and is cut to 160 UTF-16 units plus an ellipsis. Without text, the
        // MIME type picks a bracketed label, and anything else falls back to the file label
        // followed by file_name, which may be empty.
        if (!text.isEmpty()) return text.length() > 160 ? text.substring(0, 160) + "…" : text;
        String mime = ApiClient.optStringOrEmpty("file_mime", message);
        if (mime.startsWith("image/")) return "[图片]";
        if (mime.startsWith("video/")) return "[视频]";
        if (mime.startsWith("audio/")) return "[语音]";

        return "[文件] " + ApiClient.optStringOrEmpty("file_name", message);
    }

    public static TextView createTextView(Context context, String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color);
        return view;
    }

    public static String getOnlineStatusText(JSONObject status) {
        // Online wins over any lastSeen value, and a missing, null or zero lastSeen is treated as
        // unknown.
        if (status == null) return "状态暂不可用";
        if (status.optBoolean("online")) return "● 在线";
        if (status.isNull("lastSeen") || status.optLong("lastSeen") == 0) return "最近上线时间未知";
        // Elapsed time is floored to whole minutes and clamped at 0, so a lastSeen slightly in the
        // future reads as just now.
        long minutes = Math.max(0, (System.currentTimeMillis() - status.optLong("lastSeen")) / 60_000);
        if (minutes < 1) return "刚刚在线";
        if (minutes < 60) return minutes + " 分钟前在线";
        // Each step floors: 90 minutes shows 1 hour, 3000 minutes shows 2 days, and 7 days or more
        // switch to a month-and-day date.
        if (minutes < 24 * 60) return minutes / 60 + " 小时前在线";
        if (minutes < 7 * 24 * 60) return minutes / 1440 + " 天前在线";
        return "上次在线 " + new SimpleDateFormat("M月d日", Locale.CHINA)
                .format(new Date(status.optLong("lastSeen")));
    }

    public static void showToast(Context activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the configured origin's scheme, host and port (ApiClient.origin()), with no user info.
     * Anything that fails to parse is rejected.
     */
    public static boolean isTrustedUrl(String value) {
        try {
            URI uri = new URI(value), origin = new URI(ApiClient.origin());
            return origin.getScheme().equalsIgnoreCase(uri.getScheme()) && origin.getHost().equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 ? uri.toURL().getDefaultPort() : uri.getPort())
                            == (origin.getPort() == -1 ? origin.toURL().getDefaultPort() : origin.getPort())
                    && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Streams the content at fileUri to the server as a one-part multipart/form-data POST and
     * returns the parsed JSON reply. The steps run in order: settle the MIME type and display
     * name, fetch the size limit for that kind of file, check the known size, then copy in 32 KiB
     * chunks while counting bytes. notifyProgress.d() is called at most every 250 ms during the
     * copy and once more after the footer.
     */
    public static JSONObject uploadFile(Context context, String recipient, Uri fileUri,
                                        boolean momentImage, f_2 notifyProgress)
            throws IOException, URISyntaxException, JSONException {
        ContentResolver resolver = context.getContentResolver();
        String mime = resolver.getType(fileUri);
        // Only a plain type/subtype made of letters, digits, dot, plus and minus is kept, because
        // the value is written straight into the part header. Anything else becomes
        // application/octet-stream and may be refined from the file name below.
        if (mime == null || !mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
            mime = "application/octet-stream";
        }

        String name = "文件";
        long length = -1;
        // The provider row supplies DISPLAY_NAME and SIZE when present; a missing or null size
        // stays -1, meaning unknown.
        try (Cursor cursor = resolver.query(fileUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int lengthColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0) name = cursor.getString(nameColumn);
                if (lengthColumn >= 0 && !cursor.isNull(lengthColumn)) length = cursor.getLong(lengthColumn);
            }
        }
        if (mime.equals("application/octet-stream") && name != null) {
            String guessed = URLConnection.guessContentTypeFromName(name);
            if (guessed != null) mime = guessed;
        }
        // The top-level MIME type picks both the limit key and the bucket: image, video, audio or
        // file.
        String type = mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video"
                : mime.startsWith("audio/") ? "audio" : "file";
        // Limits are fetched from the server on every call. Moment images must be images and use
        // "imageMB" from the moments config, while other uploads use keys such as "videoMB".
        // Either value is capped at 200, so a server value of 500 still gives 200 × 1024 × 1024 =
        // 209,715,200 bytes.
        JSONObject limits = ApiClient.request("GET", momentImage ? "/chat/moments-config" : "/chat/upload-limits", null);
        if (momentImage && !type.equals("image")) throw new IOException("请选择照片");
        long maxBytes = Math.min(200, limits.getLong(momentImage ? "imageMB" : type + "MB")) * 1024 * 1024;
        // An unknown size (-1) passes here; the upload loop enforces the limit.
        if (length > maxBytes || length == 0) {
            throw new IOException("文件大小须在 1 字节到 " + (maxBytes / 1024 / 1024) + " MB 之间");
        }

        // A random UUID without dashes makes the boundary very unlikely to occur inside the file
        // bytes.
        String boundary = "QingChat" + UUID.randomUUID().toString().replace("-", "");
        // Carriage returns, line feeds, double quotes and backslashes in the name become
        // underscores, so the name cannot close the quoted filename or add header lines.
        String safeName = name != null ? name.replaceAll("[\\r\\n\"\\\\]", "_") : "文件";
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: " + mime + "\r\n\r\n";
        Charset utf8 = StandardCharsets.UTF_8;
        byte[] headerBytes = header.getBytes(utf8);
        byte[] footerBytes = ("\r\n--" + boundary + "--\r\n").getBytes(utf8);

        // Moment images go to one fixed endpoint; everything else goes to the recipient's
        // conversation files path.
        HttpURLConnection connection = ApiClient.openConnection3(ApiClient.origin()
                + (momentImage ? "/api/chat/moment-images"
                : concat("/api/chat/conversations/", recipient, "/files")));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout(120_000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked streaming sends the body as it is written instead of buffering it, so the
            // total length need not be known in advance.
            connection.setChunkedStreamingMode(32 * 1024);
            try (OutputStream output = connection.getOutputStream();
                 InputStream input = resolver.openInputStream(fileUri)) {
                // openInputStream can return null for some providers; that case is rejected before
                // the header is written.
                if (input == null) throw new IOException("无法读取文件");
                output.write(headerBytes);
                byte[] buffer = new byte[32 * 1024];
                long uploaded = 0, lastProgress = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    uploaded += read;
                    // The byte count is checked before each chunk is written, so a file whose size
                    // was unknown or understated stops as soon as it passes maxBytes. An
                    // interrupted thread stops the upload the same way.
                    if (uploaded > maxBytes || Thread.currentThread().isInterrupted()) throw new IOException("文件过大或上传已取消");
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                    // chunk normally triggers a call at once.
                    if (now - lastProgress > 250) {
                        notifyProgress.d();
                        lastProgress = now;
                    }
                }
                // A stream that yields no bytes is rejected even when its reported size was
                // unknown.
                if (uploaded == 0) throw new IOException("文件为空");
                output.write(footerBytes);
                notifyProgress.d();
            }
            // The reply is parsed while the connection is still open; the finally block
            // disconnects after either outcome.
            return ApiClient.parseResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Serializes the newest messages in the compact shape read back by extractMessages, keeping as
     * many as fit. It starts with the last 120 and drops the oldest one per pass until the text is
     * at most 450,000 chars and 900,000 UTF-8 bytes. It returns "[]" when nothing fits, when the
     * list is empty or when JSON fails, and parsePendingMessages reads that as an empty list.
     */
    public static String buildSyncPayload(ArrayList<JSONObject> messages) {
        try {
            for (int keep = Math.max(0, messages.size() - 120); keep < messages.size(); keep++) {
                JSONArray recent = new JSONArray();
                JSONArray avatars = new JSONArray();
                LinkedHashMap<String, Integer> avatarRefs = new LinkedHashMap<>();
                for (int index = keep; index < messages.size(); index++) {
                    // Each message is copied through its JSON text, so removing sender_image below
                    // never touches the caller's objects.
                    JSONObject message = new JSONObject(messages.get(index).toString());
                    Object avatar = message.opt("sender_image");
                    // Equal sender_image strings share one slot in avatars, numbered in first-seen
                    // order: images A, B, A give avatars [A, B] and references 0, 1, 0. Values
                    // that are not strings are left in place.
                    if (avatar instanceof String image) {
                        Integer reference = avatarRefs.get(image);
                        if (reference == null) {
                            reference = avatarRefs.size();
                            avatarRefs.put(image, reference);
                            avatars.put(image);
                        }
                        message.remove("sender_image");
                        message.put("sender_avatar", reference);
                    }
                    recent.put(message);
                }
                String payload = new JSONObject().put("messages", recent).put("avatars", avatars).toString();
                if (payload.length() <= 450_000
                        && payload.getBytes(StandardCharsets.UTF_8).length <= 900_000) return payload;
            }
        } catch (JSONException ignored) {
        }
        return "[]";
    }

    public static void setLongClickCopy(View view, Supplier textSupplier) {
        view.setOnLongClickListener(new CopyIdLongClickListener(textSupplier));
    }

    public static TextView createButton(Context context, String text, Runnable action) {
        TextView button = createTextView(context, text, 15, 0xFF075B45);
        // A 48 dp minimum height gives the text a standard touch target, and the text doubles as
        // the content description for screen readers.
        button.setGravity(Gravity.CENTER); button.setMinHeight(dpToPx(context, 48));
        button.setPadding(dpToPx(context, 12), dpToPx(context, 8), dpToPx(context, 12), dpToPx(context, 8));
        button.setFocusable(true); button.setOnClickListener(new ActionClickListener7(13, action));
        button.setContentDescription(text); button.setAccessibilityDelegate(new AccessibilityButtonDelegate(0));
        return button;
    }

    public static TextView createLabel(NativeChatActivity activity, String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(15);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    public static void addPaddedView(LinearLayout container, TextView view, float density, int topDp) {
        view.setGravity(Gravity.CENTER);
        // Top padding is topDp times density truncated to int, so the caller passes the display
        // density.
        view.setPadding(0, (int) (topDp * density), 0, 0);
        container.addView(view);
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static void deleteFileOrThrow(File file) throws IOException {
        // A missing file is fine; only a file that exists and cannot be deleted throws.
        if (file.exists() && !file.delete()) throw new IOException("无法清理旧安装包，请重试");
    }

    public static int dpToPx(Context context, float density) {
        // Multiplies a dp value by the display density and rounds, so 20 at density 2.625 gives
        // 52.5 and then 53 px.
        return Math.round(density * context.getResources().getDisplayMetrics().density);
    }

    public static int dpIntToPx(NativeChatActivity activity, int density) {
        // Same conversion but truncated rather than rounded: 20 at 2.625 gives 52, so the two
        // helpers can differ by one pixel.
        return (int) (density * activity.getResources().getDisplayMetrics().density);
    }

    public static String formatDuration(long seconds) {
        // Negative input counts as 0, and minutes are not wrapped into hours: 125 gives "02:05"
        // and 3725 gives "62:05".
        return String.format(Locale.ROOT, "%02d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60);
    }

    /**
     * Exponential moving average seeded with the mean of the first period finite values. Each
     * later finite value moves it by 2/(period+1) of the gap, which is about 0.1538 for period 12.
     * Non-finite inputs are skipped without being counted and their outputs stay NaN; macd relies
     * on this to run ema over a series that starts with NaN.
     */
    public static double[] ema(double[] values, int period) {
        double[] output = createNaNArray(values.length);
        double smoothing = 2.0 / (period + 1);
        double currentValue = Double.NaN;
        double seed = 0;
        int validCount = 0;
        for (int i = 0; i < values.length; i++) {
            if (!Double.isFinite(values[i])) continue;
            validCount++;
            if (validCount <= period) {
                seed += values[i];
                if (validCount == period) {
                    currentValue = seed / period;
                }
            } else {
                currentValue += (values[i] - currentValue) * smoothing;
            }
            // Before the seed is reached currentValue is still NaN, so these slots stay NaN.
            output[i] = currentValue;
        }
        return output;
    }

    public static boolean isServiceAgent(JSONObject message) {
        return message != null && message.optBoolean("service_agent", false);
    }

    /**
     * Reverses the avatar pooling of buildSyncPayload in place, replacing each sender_avatar index
     * with the string at that index in avatars. Without a messages array the result is empty, and
     * without avatars the messages come back unchanged. An index outside avatars, or a non-numeric
     * one read as -1, throws JSONException.
     */
    public static JSONArray extractMessages(JSONObject body) throws JSONException {
        JSONArray messages = body.optJSONArray("messages");
        if (messages == null) return new JSONArray();
        JSONArray avatars = body.optJSONArray("avatars");
        if (avatars == null) return messages;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !message.has("sender_avatar")) continue;
            int reference = message.optInt("sender_avatar", -1);
            if (reference < 0 || reference >= avatars.length()) throw new JSONException("Invalid avatar reference");
            message.put("sender_image", avatars.getString(reference));
            message.remove("sender_avatar");
        }
        return messages;
    }

    /**
     * Downloads the update package to target, resuming from whatever is already on disk, and then
     * checks its SHA-256. As a static synchronized method, concurrent calls run one at a time.
     * ensureCurrent is called before starting, for every chunk, before verification and inside
     * verifySha256, so any exception it throws ends the work at that point. Progress goes out as
     * ProgressUpdater tasks posted to the owner's handler.
     */
    public static synchronized void downloadPackage(File target, long bytes, String expectedHash, UpdateDownloadListener open,
                                                    UpdateGenerationCheck generation, SurfaceConsumerFunction progress)
            throws IOException, NoSuchAlgorithmException {
        ((AppUpdateManager) generation.owner).ensureCurrent(generation.code);
        // A file larger than the package is deleted. A file of exactly the right size is verified
        // first and kept if the hash matches; otherwise it is deleted and the download starts from
        // zero.
        if (target.length() > bytes) deleteFileOrThrow(target);
        if (target.isFile() && target.length() == bytes) {
            if (verifySha256(target, expectedHash, generation)) return;
            deleteFileOrThrow(target);
        }

        long start = target.length(), completed = start;
        // open.open receives the resume offset, which is 0 for a fresh download.
        HttpURLConnection connection = open.open(start);
        try {
            int status = connection.getResponseCode();
            // Accepts 200, a full body that restarts from zero, or a 206 whose Content-Range
            // covers exactly the missing tail. A 10,000,000-byte package with 4,000,000 bytes on
            // disk needs "bytes 4000000-9999999/10000000". Anything else throws and leaves the
            // partial file for the next try.
            if (status != 200 && (status != 206 || !("bytes " + start + "-" + (bytes - 1) + "/" + bytes)
                    .equals(connection.getHeaderField("Content-Range")))) {
                throw new IOException("下载响应异常，请重试");
            }
            // After a 200 the counters restart, and completed 0 makes the FileOutputStream below
            // truncate the file instead of appending.
            if (status == 200) {
                start = 0;
                completed = 0;
            }
            long expected = connection.getContentLengthLong();
            // A declared Content-Length must equal the bytes still missing. A value of -1 means
            // the server gave none, and the loop's own count decides.
            if (expected != -1 && expected != bytes - completed) throw new IOException("安装包大小不匹配");

            long startedAt = System.nanoTime();
            long lastReport = 0;
            AppUpdateManager updates = (AppUpdateManager) progress.factory;
            // This first update, with zero elapsed time and zero bytes, shows the resumed position
            // before any chunk arrives.
            updates.handler.post(new ProgressUpdater(updates, progress.index, completed,
                    (UpdateInfo) progress.session, (ProgressBar) progress.progressBar, 0, 0,
                    (TextView) progress.statusLabel));
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(target, completed > 0),
                         64 * 1024)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    ((AppUpdateManager) generation.owner).ensureCurrent(generation.code);
                    completed += read;
                    // Overshooting the declared size aborts before the extra bytes are written.
                    if (completed > bytes) throw new IOException("安装包大小不匹配");
                    output.write(buffer, 0, read);
                    long elapsed = (System.nanoTime() - startedAt) / 1_000_000;
                    // Progress is posted at most every 500 ms, plus once at the final byte.
                    // downloaded counts only this session's bytes, while completed includes the
                    // resumed part.
                    if (elapsed - lastReport >= 500 || completed == bytes) {
                        long downloaded = completed - start;
                        AppUpdateManager owner = (AppUpdateManager) progress.factory;
                        owner.handler.post(new ProgressUpdater(owner, progress.index, completed,
                                (UpdateInfo) progress.session, (ProgressBar) progress.progressBar, elapsed,
                                downloaded, (TextView) progress.statusLabel));
                        lastReport = elapsed;
                    }
                }
            }

            ((AppUpdateManager) generation.owner).ensureCurrent(generation.code);
            // A stream that ended early leaves the partial file in place, so the next call resumes
            // from its length.
            if (completed != bytes) {
                throw new IOException("下载中断，已保留进度，请重试更新");
            }
            // Only a complete file with a wrong hash is deleted, which makes the next call start
            // from zero.
            if (!verifySha256(target, expectedHash, generation)) {
                deleteFileOrThrow(target);
                throw new IOException("安装包校验失败，请重新下载");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Matches a contact by its shown name (remark or name) or by its own name. An empty keyword
     * matches every contact. Results are in Chinese collation order.
     */
    public static ArrayList filterByKeyword(String query, ArrayList contacts) {
        // Case folding uses Locale.ROOT, so matching does not depend on the device language. Every
        // element of contacts must be a JSONObject, or the cast throws.
        String keyword = query.trim().toLowerCase(Locale.ROOT);
        ArrayList<JSONObject> result = new ArrayList<>();
        for (Object item : contacts) {
            JSONObject contact = (JSONObject) item;
            String shownName = getDisplayName(contact).toLowerCase(Locale.ROOT);
            String name = ApiClient.optStringOrEmpty("name", contact).toLowerCase(Locale.ROOT);
            if (shownName.contains(keyword) || name.contains(keyword)) result.add(contact);
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        result.sort(new ChineseNameComparator(1, collator));
        return result;
    }

    /**
     * The title fills the whole bar and is centered, so it stays centered whatever sits at the
     * sides. The back button (52 dp wide) sits over its start edge, and the optional right action
     * (88 dp) sits over its end edge. -1 is MATCH_PARENT and the bar is at least 56 dp tall.
     */
    public static FrameLayout createTitleBar(Activity activity, String title, Runnable back, TextView rightAction) {
        FrameLayout header = new FrameLayout(activity);
        TextView label = createTextView(activity, title, 18, 0xFF172922);
        label.setGravity(Gravity.CENTER);
        header.addView(label, new FrameLayout.LayoutParams(-1, -1));
        TextView backButton = createButton(activity, "‹", back);
        backButton.setTextSize(28);
        backButton.setContentDescription("返回");
        header.addView(backButton, new FrameLayout.LayoutParams(
                dpToPx(activity, 52), -1, Gravity.START));
        if (rightAction != null) header.addView(rightAction, new FrameLayout.LayoutParams(
                dpToPx(activity, 88), -1, Gravity.END));
        header.setMinimumHeight(dpToPx(activity, 56));
        return header;
    }

    /**
     * Picks the section letter for a name: ASCII letters are upper-cased, while an empty name or a
     * first character outside the Han script gives "#". A Han character is placed by the Chinese
     * collator. For example, "bob" gives "B" and "3D" gives "#".
     */
    public static String indexLetter(String name) {
        String firstName = name.trim();
        if (firstName.isEmpty()) return "#";
        int first = firstName.codePointAt(0);
        if (first >= 'a' && first <= 'z') return String.valueOf((char) (first - 32));
        if (first >= 'A' && first <= 'Z') return String.valueOf((char) first);
        if (Character.UnicodeScript.of(first) != Character.UnicodeScript.HAN) return "#";

        // Each Han character below is the first one sorted under the letter at the same position.
        String index = "ABCDEFGHJKLMNOPQRSTWXYZ";
        // The letter list has no I, U or V, which begin no standard Pinyin syllable. Both strings
        // hold 23 entries and must stay the same length, since position i in one pairs with
        // position i in the other.
        String boundaries = "\u963f\u516b\u5693\u642d\u86fe\u53d1\u65ee\u54c8\u8ba5\u5494\u5783\u5988"
                + "\u62ff\u54e6\u556a\u671f\u7136\u6492\u584c\u6316\u6614\u538b\u531d";
        Collator chinese = Collator.getInstance(Locale.CHINA);
        String firstCharacter = new String(Character.toChars(first));
        // Scanning from the end returns the letter of the last boundary that sorts at or before
        // the character. A character sorting before the first boundary falls through to "#".
        for (int i = boundaries.length() - 1; i >= 0; i--) {
            if (chinese.compare(firstCharacter, boundaries.substring(i, i + 1)) >= 0) return index.substring(i, i + 1);
        }
        return "#";
    }

    public static void setupSystemBars(Activity activity, ViewGroup root, boolean darkTheme) {
        // Lets the window draw behind the system bars. The insets listener is installed on root
        // before root becomes the content view, and requestApplyInsets at the end makes the
        // listener run for the new hierarchy.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        root.setBackgroundColor(darkTheme ? 0xFF08251F : 0xFFFAF8F3);
        f_2 insetsListener = new f_2(13);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        activity.setContentView(root);
        Window lightWindow = activity.getWindow();
        // WindowInsetsControllerCompat picks the window controller by API level: 35+, 30+, or the legacy path.
        WindowInsetsControllerCompat darkStatusIcons = new WindowInsetsControllerCompat(lightWindow, lightWindow.getDecorView());
        // A light bar appearance uses dark icons, so it is requested only for the light theme; the
        // dark theme keeps light icons.
        darkStatusIcons.setAppearanceLightStatusBars(!darkTheme);
        Window navigationWindow = activity.getWindow();
        new WindowInsetsControllerCompat(navigationWindow, navigationWindow.getDecorView()).setAppearanceLightNavigationBars(!darkTheme);
        ViewCompat.requestApplyInsets(root);
    }

    public static String getConversationKey(JSONObject message) {
        String client = message.optString("client_id");
        // A message with a client_id is keyed by sender and client id, such as "u1:c9", so its key
        // does not depend on a server id. Others fall back to the server id, and missing keys read
        // as empty strings.
        return client.isEmpty() ? message.optString("id")
                : message.optString("sender_id") + ":" + client;
    }

    public static TextView createActivityText(Activity activity, String text, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color);
        return view;
    }

    public static TextView createActivityLabel(Activity activity, String text, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color);
        return view;
    }

    public static void addDivider(Activity activity, LinearLayout container, float density) {
        View divider = new View(activity);
        divider.setBackgroundColor(0xFFEDF0EF);
        // The divider is full width and at least 1 px tall even below density 1, with a top margin
        // of 8 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, (int) density));
        params.topMargin = (int) (density * 8);
        container.addView(divider, params);
    }

    /**
     * Simple moving average over a running total: each step adds the new value and subtracts the
     * one leaving the window. Outputs start at index period - 1, so period 3 over 1, 2, 3, 4 gives
     * NaN, NaN, 2, 3.
     */
    public static double[] sma(double[] values, int period) {
        double[] output = createNaNArray(values.length);
        double total = 0;
        for (int i = 0; i < values.length; i++) {
            total += values[i];
            if (i >= period) {
                total -= values[i - period];
            }
            if (i >= period - 1) {
                output[i] = total / period;
            }
        }
        return output;
    }

    public static double[][] macd(double[] closes) {
        // Uses the common 12, 26, 9 settings: diff is fast minus slow EMA, dea is the 9-period EMA
        // of diff, and histogram is twice their gap. diff stays NaN until the 26-period EMA is
        // seeded (index 25 for all-finite input), and ema skips those NaNs, so dea first appears
        // at index 33.
        double[] fast = ema(closes, 12), slow = ema(closes, 26);
        double[] diff = createNaNArray(closes.length);
        for (int i = 0; i < closes.length; i++) diff[i] = fast[i] - slow[i];
        double[] dea = ema(diff, 9), histogram = createNaNArray(closes.length);
        for (int i = 0; i < closes.length; i++) histogram[i] = 2 * (diff[i] - dea[i]);
        return new double[][]{diff, dea, histogram};
    }

    public static boolean verifySha256(File file, String expected, UpdateGenerationCheck generation)
            throws IOException, NoSuchAlgorithmException {
        // Hashes the file in 64 KiB reads and compares the hex digest with expected as an exact
        // string, so expected must use the letter case that AppUpdateManager.toHex produces.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                ((AppUpdateManager) generation.owner).ensureCurrent(generation.code);
                digest.update(buffer, 0, read);
            }
        }
        return AppUpdateManager.toHex(digest.digest()).equals(expected);
    }

    /**
     * Folds a page of server messages into the current list. Older server messages stay when the
     * page is partial, or, for a complete page, when their seq is below the page's lowest.
     * Incoming entries replace equal ids, and this account's messages that the server now holds
     * remove their pending copies. Example: current [seq 1, seq 2, pending c9] and a complete page
     * [seq 2, my seq 3 with client c9] give [seq 1, new seq 2, seq 3].
     */
    public static ArrayList mergeMessages(ArrayList current, JSONArray incoming, String currentAccount, boolean completePage) {
        // A partial page with nothing in it changes nothing. A complete empty page passes this
        // check, and the loop below then keeps only the pending messages.
        if (!completePage && incoming.length() == 0) return new ArrayList<>(current);
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        long oldest = Long.MAX_VALUE;
        // With no incoming entries, oldest stays at Long.MAX_VALUE.
        for (int index = 0; index < incoming.length(); index++) oldest = Math.min(oldest, incoming.optJSONObject(index).optLong("seq"));
        for (Object item : current) {
            JSONObject message = (JSONObject) item;
            if (!message.has("local_status") && (!completePage || message.optLong("seq") < oldest)) {
                // Guarded by incoming being non-empty, which is why a complete empty page drops
                // every server message.
                if (incoming.length() > 0) byId.put(message.optString("id"), message);
            }
        }
        HashSet<String> accepted = new HashSet<>();
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject message = incoming.optJSONObject(index);
            byId.put(message.optString("id"), message);
        }
        for (JSONObject message : byId.values()) {
            // Collects the client_ids of this account's messages from both kept and incoming
            // entries; matching pending copies are skipped below.
            if (currentAccount.equals(message.optString("sender_id"))) accepted.add(message.optString("client_id"));
        }
        ArrayList<JSONObject> merged = new ArrayList<>(byId.values());
        // List.sort is stable, so entries with equal keys keep their map order.
        merged.sort(Comparator.comparingLong(new SequenceKeyExtractor(1)));
        for (Object item : current) {
            JSONObject message = (JSONObject) item;
            // Pending messages keep their current order and always follow the sorted server
            // messages.
            if (message.has("local_status") && !accepted.contains(message.optString("client_id"))) merged.add(message);
        }
        return merged;
    }

    public static double[] createNaNArray(int size) {
        double[] array = new double[size];
        Arrays.fill(array, Double.NaN);
        return array;
    }

    public static GradientDrawable solidDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }

    public static String textOf(EditText input) {
        return input.getText().toString().trim();
    }

    public static void addWeighted(float weight, int width, int height, ViewGroup parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
    }

    public static void addSized(int width, int height, float weight, ViewGroup parent, View child) {
        addWeighted(weight, width, height, parent, child);
    }

    /**
     * Adds child to parent and returns weighted params, which the caller uses to place parent
     * itself.
     */
    public static LinearLayout.LayoutParams addWithParams(float weight, int width, int height, ViewGroup parent, View child) {
        parent.addView(child);
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    public static String concat(String... parts) {
        return String.join("", parts);
    }

    public static String concat(long number, String before) {
        // The number follows the prefix: concat(5, "x") gives "x5".
        return before + number;
    }

    public static String concat(long number, String before, String after) {
        return before + number + after;
    }

    public static String concat(StringBuilder builder, String first, String second) {
        // Appends to the given builder and returns its whole text, so the builder keeps the
        // appended parts.
        return builder.append(first).append(second).toString();
    }

    public static String concat(StringBuilder builder, long number, String after) {
        return builder.append(number).append(after).toString();
    }

    public static StringBuilder builderOf(String... parts) {
        return new StringBuilder(concat(parts));
    }

    public static StringBuilder builderOf(long number, String before, String after) {
        return new StringBuilder(concat(number, before, after));
    }

    /** One step of a record's 31-multiplier hash over a double field. */
    public static int mixHash(int hash, int multiplier, double value) {
        // From a starting hash of 0, one step gives multiplier × Double.hashCode(value); int
        // overflow wraps, which is expected for hash codes.
        return (Double.hashCode(value) + hash) * multiplier;
    }

    /** The ordinal of an enum value kept as an int, ordinal + 1 (so 1 is the first constant). */
    /** Funding source of a game order as shown: 1 the trading account, 2 pooled funds, 3 bonus money. */
    public static String fundingLabel(int source) {
        // Every value other than 2 or 3, including 1, shows as the trading account.
        return source == 3 ? "体验金" : source == 2 ? "合并资金" : "交易账户";
    }

    /** Funding source as sent with a game order; 1 ("account") is the server default. */
    public static String fundingCode(int source) {
        // Every value other than 2 or 3 is sent as "account".
        return source == 3 ? "bonus" : source == 2 ? "pooled" : "account";
    }

    public static int ordinal(int value) {
        // Example: a stored 2 gives ordinal 1.
        return value - 1;
    }

    /** An importance rating (1 to 5) as that many stars, e.g. 3 gives "★★★". */
    public static String ratingLabel(int stars) {
        // Zero or a negative count gives an empty string, and nothing caps the count at 5.
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < stars; i++) {
            label.append('★');
        }
        return label.toString();
    }
}
