/*
 * Caches loaded byte arrays in memory by key, and concurrent requests for the same key share a
 * single load. getOrLoad first checks the LRU map under the lock. If the key is missing, the
 * caller either joins the pending future in inFlight or registers its own future and runs the
 * fetcher outside the lock. The result is then stored, the byte total is updated and the oldest
 * entries are evicted. close marks the cache closed, drops all entries and fails every pending
 * future, so waiting callers get an exception instead of blocking.
 */
package app.chat;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class ByteCache implements AutoCloseable {
    public boolean closed;
    public final HashMap<String, CompletableFuture<byte[]>> inFlight;
    /**
     * Access-ordered map (third constructor argument true): get moves a key to the end, so
     * iteration starts at the least recently used entry, which the eviction loop relies on.
     */
    public final LinkedHashMap<String, byte[]> lruEntries;
    /**
     * Running byte count: it grows on each store, shrinks on each eviction and is set to zero by
     * close.
     */
    public int totalBytes;

    public ByteCache() {
        this.lruEntries = new LinkedHashMap<>(16, 0.75f, true);
        this.inFlight = new HashMap<>();
    }

    public final byte[] getOrLoad(String key, ImageFetcher imageFetcher) throws IOException, InterruptedException,
            URISyntaxException, ExecutionException {
        CompletableFuture<byte[]> future;
        boolean isLoader;
        synchronized (this) {
            if (this.closed) {
                throw new IOException("closed");
            }
            byte[] cached = this.lruEntries.get(key);
            if (cached != null) {
                return cached;
            }
            future = this.inFlight.get(key);
            // Only the first caller for a missing key becomes the loader; later callers find its
            // future and wait on it.
            isLoader = future == null;
            if (isLoader) {
                future = new CompletableFuture<>();
                this.inFlight.put(key, future);
            }
        }
        // Another caller is already loading this key: wait for its result.
        if (!isLoader) {
            // If the load fails or the cache is closed meanwhile, waiters get that exception
            // wrapped in an ExecutionException.
            return future.get();
        }
        byte[] data;
        try {
            data = imageFetcher.load();
            synchronized (this) {
                if (this.closed) {
                    throw new IOException("closed");
                }
                // Entries above 12 MiB are not cached; the cache is trimmed to 20 MiB in LRU order.
                if (data.length <= 12582912) {
                    this.lruEntries.put(key, data);
                    this.totalBytes += data.length;
                    Iterator<byte[]> it = this.lruEntries.values().iterator();
                    // Example: with 18 MiB cached, adding a 4 MiB entry gives 22 MiB, so the
                    // oldest entries are dropped until the total is at most 20 MiB; since a stored
                    // entry is at most 12 MiB, the new one, last in order, is never reached.
                    while (this.totalBytes > 20971520 && it.hasNext()) {
                        this.totalBytes -= it.next().length;
                        it.remove();
                    }
                }
            }
            // Data over the size limit is still handed to waiters and returned, just not kept.
            future.complete(data);
        } catch (Exception e) {
            future.completeExceptionally(e);
            throw e;
        } finally {
            // Removing the future in finally lets a later call retry a key whose load failed
            // rather than rejoin the failed future.
            synchronized (this) {
                this.inFlight.remove(key);
            }
        }
        return data;
    }

    @Override // java.lang.AutoCloseable
    public final synchronized void close() {
        this.closed = true;
        this.lruEntries.clear();
        this.totalBytes = 0;
        Iterator<CompletableFuture<byte[]>> it = this.inFlight.values().iterator();
        while (it.hasNext()) {
            it.next().completeExceptionally(new IOException("closed"));
        }
        this.inFlight.clear();
    }
}
