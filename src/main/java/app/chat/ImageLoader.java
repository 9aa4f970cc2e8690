/*
 * Loads images into ImageViews through a 16 MiB bitmap memory cache and two fixed pools of two
 * threads: avatar loads use decodeExecutor, and loads through loadIntoView use networkExecutor.
 * Each request has a key made of a public flag, size and URL, held in a StateHolder that is set as
 * the view's tag, so a newer request for a view replaces the older one. Avatars map some fixed
 * users and URLs to built-in drawables and otherwise fall back to a hashed default portrait.
 */
package app.chat;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import cn.cyvenor.qingchat.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader implements AutoCloseable {
    private static final int MEMORY_CACHE_BYTES = 16777216;
    private static final int PORTRAIT_SIZE = 1280;
    private static final int THUMBNAIL_SIZE = 360;
    /**
     * Volatile, so the write from close() is visible to any thread that reads it.
     */
    public volatile boolean closed;
    public final Handler mainHandler;
    public final BitmapMemoryCache memoryCache;
    public final ByteCache resources;
    public final ExecutorService networkExecutor;
    public final ExecutorService decodeExecutor;

    public ImageLoader() {
        ExecutorService networkExecutor = Executors.newFixedThreadPool(2);
        ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.memoryCache = new BitmapMemoryCache(MEMORY_CACHE_BYTES);
        this.resources = new ByteCache();
        this.networkExecutor = networkExecutor;
        this.decodeExecutor = decodeExecutor;
    }

    @Override
    public final void close() {
        // closed is set first, so startLoad calls made after this point clear the view and start
        // no work.
        this.closed = true;
        this.networkExecutor.shutdownNow();
        if (this.decodeExecutor != this.networkExecutor) {
            this.decodeExecutor.shutdownNow();
        }
        this.mainHandler.removeCallbacksAndMessages(null);
        this.memoryCache.evictAll();
        this.resources.close();
    }

    public final void loadPortrait(ImageView view, String url, String userId) {
        loadImage(view, url, userId, PORTRAIT_SIZE);
    }

    public final void loadSmall(ImageView view, String url, String userId) {
        loadImage(view, url, userId, 256);
    }

    public final void loadImage(ImageView view, String url, String userId, int size) {
        if (url.contains("/public-live/visitor-avatar.svg")) {
            // An empty URL gives the view a fresh tag holder and clears the image without starting
            // work, so any earlier request for this view is superseded before the built-in
            // drawable is set.
            startLoad(view, "", size, false, this.decodeExecutor);
            view.setImageResource(R.drawable.visitor_avatar);
            return;
        }
        // Two fixed user ids, or matching brand paths, map to built-in official drawables instead
        // of a download.
        if ("00000000-0000-4000-a000-000000000001".equals(userId) || url.contains("/brand/system")) {
            startLoad(view, "", size, false, this.decodeExecutor);
            view.setImageResource(R.drawable.official_system);
            return;
        }
        if ("00000000-0000-4000-a000-000000000002".equals(userId) || url.contains("/brand/support")) {
            startLoad(view, "", size, false, this.decodeExecutor);
            view.setImageResource(R.drawable.official_support);
            return;
        }
        startLoad(view, url, size, false, this.decodeExecutor);
        // Null here means the memory cache missed or the loader is closed, so a default portrait
        // is shown in the meantime.
        if (view.getDrawable() == null) {
            // FNV-1a hash of the user id picks a stable default portrait
            int color = -2128831035;
            for (int i = 0; i < userId.length(); i++) {
                color = (color ^ userId.charAt(i)) * 16777619;
            }
            int[] portraits = {R.drawable.portrait_1, R.drawable.portrait_2, R.drawable.portrait_3, R.drawable.portrait_4, R.drawable.portrait_5, R.drawable.portrait_6};
            // The hash is read as unsigned before the modulo so the index is never negative; with
            // an empty user id it stays 2166136261, and 2166136261 % 6 = 1 selects portrait_2.
            int index = (int) (Integer.toUnsignedLong(color) % portraits.length);
            view.setImageResource(portraits[index]);
        }
    }

    public final void loadThumbnail(ImageView view, String url) {
        int size;
        if (url.contains("/api/chat/files/")) {
            size = THUMBNAIL_SIZE;
        } else {
            size = PORTRAIT_SIZE;
        }
        loadIntoView(view, url, size, false);
    }

    public final void loadIntoView(ImageView view, String url, int size, boolean decode) {
        startLoad(view, url, size, decode, this.networkExecutor);
    }

    public final void startLoad(ImageView view, String url, int size, boolean decode, ExecutorService executor) {
        // For example, a non-public 360 request for url u gets the key "360:u" and the public one
        // "public:360:u", so the same URL at different sizes is cached separately.
        String key = (decode ? "public:" : "") + size + ":" + url;
        Object tag = view.getTag();
        StateHolder holder = tag instanceof StateHolder ? (StateHolder) tag : null;
        if (holder != null) {
            // Same request still pending or shown: nothing to do
            if (!this.closed && !holder.paused && !holder.active && holder.id.equals(key) && !url.isEmpty()) {
                return;
            }
            // Otherwise the outgoing holder is marked active; a holder with active set never
            // matches the skip test above.
            holder.active = true;
        }
        StateHolder nextHolder = new StateHolder(key);
        view.setTag(nextHolder);
        view.setImageDrawable(null);
        if (url.isEmpty() || this.closed) {
            return;
        }
        Bitmap cached = (Bitmap) this.memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
        } else {
            executor.execute(new ImageLoadTask(this, nextHolder, key, view, decode, url, size));
        }
    }
}
