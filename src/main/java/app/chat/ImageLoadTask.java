package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Loads one image for ImageLoader off the main thread: fetches the bytes (shared with other loads
 * of the same URL through ImageLoader.resources), decodes them down to about size pixels on the
 * longer side, caches the bitmap under key and hands it to the view if the view still waits for
 * this request. A path such as "/api/chat/files/…" is fetched from ApiClient.origin() with the
 * session cookie; a public image (decode set) is an outside https address, fetched without it;
 * a data: URI is decoded in place.
 * Failures leave the view blank.
 */
public final class ImageLoadTask implements Runnable {
    public final ImageLoader loader;
    public final StateHolder holder;
    public final String key;
    public final ImageView view;
    public final boolean decode;
    public final String url;
    public final int size;

    public ImageLoadTask(ImageLoader loader, StateHolder holder, String key, ImageView view, boolean decode, String url, int size) {
        this.loader = loader;
        this.holder = holder;
        this.key = key;
        this.view = view;
        this.decode = decode;
        this.url = url;
        this.size = size;
    }

    @Override
    public final void run() {
        if (loader.closed || holder.active) return;
        try {
            String source = url.startsWith("/") ? ApiClient.origin() + url : url;
            byte[] data = loader.resources.getOrLoad((decode ? "public:" : "") + source, () -> fetch(source));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null || loader.closed) return;
            loader.memoryCache.put(key, bitmap);
            loader.mainHandler.post(new ImageSetRunnable(loader, holder, view, bitmap, 0));
        } catch (Exception ignored) {
        }
    }

    public final byte[] fetch(String source) throws IOException, java.net.URISyntaxException {
        if (source.startsWith("data:")) {
            return Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
        }
        HttpURLConnection connection;
        if (decode) {
            if (!source.startsWith("https://")) throw new IOException("不受信任的地址");
            connection = (HttpURLConnection) new URI(source).toURL().openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
        } else {
            connection = ApiClient.openConnection3(source);
            connection.setRequestProperty("Accept", "image/*");
        }
        try {
            if (connection.getResponseCode() != 200) throw new IOException("图片加载失败");
            try (InputStream input = connection.getInputStream()) {
                return ApiClient.readLimited(input, 32 << 20);
            }
        } finally {
            connection.disconnect();
        }
    }
}
