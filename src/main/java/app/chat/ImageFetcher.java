package app.chat;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Fetches the bytes of one image for ByteCache.getOrLoad.
 */
public interface ImageFetcher {
    byte[] load() throws IOException, URISyntaxException;
}
