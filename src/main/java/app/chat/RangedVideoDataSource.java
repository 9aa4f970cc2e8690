/*
 * Serves a remote video to Android media playback by fetching it in 256 KiB HTTP range requests.
 * Chunks are kept in a small in-memory LRU map and, when one is given, in an EncryptedFileCache on
 * disk. readAt and getSize are synchronized and both go through readChunk. readChunk tries memory,
 * then disk, then network, and learns the total size from whichever answers first. The cookie
 * captured at construction is sent with every request and passed to the disk cache. Each step
 * rechecks that this cookie still matches the live one and that close has not been called. close
 * may run on another thread, so it disconnects the in-flight connection to break a blocked read.
 */
package app.chat;

import android.media.MediaDataSource;
import android.webkit.CookieManager;

import androidx.camera.lifecycle.f_2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangedVideoDataSource extends MediaDataSource {
    /**
     * The largest total size accepted, 200 MiB (209715200 bytes), applies both to disk records and
     * to server responses.
     */
    public static final long DISK_CACHE_LIMIT = 209715200;
    /**
     * The chunk length is 256 KiB; every chunk offset the shown callers request is a multiple of
     * it.
     */
    public static final long RANGE_SIZE = 262144;
    public final EncryptedFileCache byteStore;
    /**
     * volatile, so a close on another thread is seen by checkOpen inside a running read.
     */
    public volatile boolean closed;
    public final String cookie;
    public volatile HttpURLConnection connection;
    public final f_2 connectionOpener = new f_2(15);
    public final JsonFetchTask mediaSource;
    public final String url;
    /**
     * Access-ordered LinkedHashMap (third argument true), so iteration starts at the least
     * recently used chunk, which cacheChunk evicts first.
     */
    public final LinkedHashMap chunkCache = new LinkedHashMap(4, 0.75f, true);
    /**
     * Stays -1 until the first chunk loads. After that, every chunk from disk or network must
     * report the same total.
     */
    public long knownSize = -1;

    /**
     * Throws IOException when ChatUtils.isTrustedUrl rejects the url. The cookie is read from the
     * WebView CookieManager at this moment and kept for the source's lifetime.
     */
    public RangedVideoDataSource(String url, EncryptedFileCache byteStore) throws IOException {
        this.mediaSource = new JsonFetchTask(url);
        this.url = url;
        this.byteStore = byteStore;
        this.cookie = CookieManager.getInstance().getCookie(url);
        if (!ChatUtils.isTrustedUrl(url)) {
            throw new IOException("不受信任的视频地址");
        }
    }

    // Fails once the source is closed or the session cookie has changed since it was opened
    public final void checkOpen() throws IOException {
        if (this.closed || !Objects.equals(this.cookie, CookieManager.getInstance().getCookie(this.mediaSource.url))) {
            throw new IOException("播放已结束，请重新打开");
        }
    }

    @Override
    public final synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        checkOpen();
        // Negative arguments, or a range that runs past the end of the buffer, are rejected with
        // the same IOException as a bad position.
        if (position >= 0 && offset >= 0 && size >= 0) {
            if (offset <= buffer.length - size) {
                if (size == 0) {
                    return 0;
                }
                // The first chunk is loaded to learn knownSize before the position can be checked
                // against it.
                if (this.knownSize < 0) {
                    readChunk(0L);
                }
                if (position >= this.knownSize) {
                    return -1;
                }
                // Position 600000 rounds down to chunk start 524288, and the copy starts 75712
                // bytes in. A read never spans two chunks, so it can return fewer bytes than
                // asked.
                long chunkStart = (position / RANGE_SIZE) * RANGE_SIZE;
                byte[] chunk = readChunk(chunkStart);
                int count = Math.min(size, chunk.length - ((int) (position - chunkStart)));
                System.arraycopy(chunk, (int) (position - chunkStart), buffer, offset, count);
                return count;
            }
        }
        throw new IOException("无效播放位置");
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Sets closed first so checkOpen fails in the reading thread. It then disconnects the
        // current connection, if any, to interrupt a blocked network read.
        this.closed = true;
        HttpURLConnection httpURLConnection = this.connection;
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
    }

    // Keeps the most recently used chunks in memory
    public final void cacheChunk(long offset, byte[] chunk) {
        LinkedHashMap linkedHashMap = this.chunkCache;
        linkedHashMap.put(Long.valueOf(offset), chunk);
        // At most 12 chunks (3 MiB) stay in memory.
        while (linkedHashMap.size() > 12) {
            linkedHashMap.remove(linkedHashMap.keySet().iterator().next());
        }
    }

    @Override
    public final synchronized long getSize() throws IOException {
        checkOpen();
        if (this.knownSize < 0) {
            readChunk(0L);
        }
        return this.knownSize;
    }

    public final byte[] readChunk(long offset) throws IOException {
        checkOpen();
        byte[] cached = (byte[]) this.chunkCache.get(Long.valueOf(offset));
        if (cached != null) {
            return cached;
        }
        EncryptedFileCache encryptedFileCache = this.byteStore;
        if (encryptedFileCache != null) {
            // Disk records are keyed by the url plus the chunk offset, and are read with the
            // cookie captured at construction.
            byte[] stored = encryptedFileCache.readBytes(this.cookie, this.url + "#range256:" + offset);
            checkOpen();
            // Stored chunks carry the total video size as an 8-byte prefix
            if (stored != null && stored.length > 8) {
                long totalSize = ByteBuffer.wrap(stored).getLong();
                // A record is used only when its total exceeds the offset and is within the limit,
                // and its payload length equals the expected chunk length. For example, a total of
                // 300000 at offset 262144 needs exactly 37856 payload bytes. Anything else falls
                // through to the network.
                if (totalSize > offset && totalSize <= DISK_CACHE_LIMIT && stored.length - 8 == Math.min(RANGE_SIZE, totalSize - offset)) {
                    long size = this.knownSize;
                    // A record that disagrees with an already known size is ignored rather than
                    // trusted.
                    if (size < 0 || size == totalSize) {
                        this.knownSize = totalSize;
                        byte[] chunk = Arrays.copyOfRange(stored, 8, stored.length);
                        cacheChunk(offset, chunk);
                        return chunk;
                    }
                }
            }
        }
        HttpURLConnection httpConnection = null;
        try {
            f_2 opener = this.connectionOpener;
            String str = this.url;
            opener.getClass();
            httpConnection = ApiClient.openConnection3(str);
            // Stored in the field so close can disconnect it from another thread.
            this.connection = httpConnection;
            checkOpen();
            // Redirects are not followed, so a redirect response fails the 206 check below.
            httpConnection.setInstanceFollowRedirects(false);
            // Asks for the inclusive range offset to offset+262143; offset 262144 gives
            // bytes=262144-524287.
            httpConnection.setRequestProperty("Range", "bytes=" + offset + "-" + ((RANGE_SIZE + offset) - 1));
            String cookieHeader = this.cookie;
            if (cookieHeader != null) {
                httpConnection.setRequestProperty("Cookie", cookieHeader);
            }
            // identity keeps the body uncompressed, so its length matches the byte counts in
            // Content-Range.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            // Only 206 Partial Content is accepted; a 200 carrying the whole file is rejected.
            if (httpConnection.getResponseCode() != 206) {
                throw new IOException("视频暂时无法加载，请重试或保存后播放");
            }
            String headerField = httpConnection.getHeaderField("Content-Range");
            Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(headerField != null ? headerField : "");
            if (!matcher.matches()) {
                throw new IOException("视频响应无效");
            }
            long start = Long.parseLong(matcher.group(1));
            long end = Long.parseLong(matcher.group(2));
            long total = Long.parseLong(matcher.group(3));
            // The returned range must start at the requested offset and end at the chunk end or
            // the file end, whichever comes first. The total must also be within the limit.
            if (start != offset || end < start || end != Math.min(RANGE_SIZE + offset, total) - 1 || total <= end || total > DISK_CACHE_LIMIT) {
                throw new IOException("视频响应无效");
            }
            long size = this.knownSize;
            if (size >= 0 && total != size) {
                throw new IOException("视频响应无效");
            }
            // The length fits an int because it is at most RANGE_SIZE.
            byte[] chunk = new byte[(int) ((end - start) + 1)];
            try (InputStream inputStream = httpConnection.getInputStream()) {
                int filled = 0;
                // Reads until the buffer is full; a stream that ends early throws EOFException.
                while (filled < chunk.length) {
                    checkOpen();
                    int count = inputStream.read(chunk, filled, chunk.length - filled);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    filled += count;
                }
            }
            checkOpen();
            this.knownSize = total;
            if (this.byteStore != null) {
                // The disk record is the 8-byte big-endian total size followed by the chunk bytes,
                // the layout the disk branch above parses.
                byte[] record = ByteBuffer.allocate(chunk.length + 8).putLong(total).put(chunk).array();
                this.byteStore.writeBytes(record, this.cookie, this.url + "#range256:" + offset);
            }
            checkOpen();
            cacheChunk(offset, chunk);
            return chunk;
        } catch (IOException e) {
            throw e;
        } catch (Exception e2) {
            throw new IOException("视频加载失败", e2);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            // The field is cleared only if it still holds this connection.
            if (this.connection == httpConnection) {
                this.connection = null;
            }
        }
    }
}
