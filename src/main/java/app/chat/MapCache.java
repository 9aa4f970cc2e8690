/*
 * Holds an ApiClient and three maps; close marks the cache closed, closes the client and empties
 * all maps.
 */
package app.chat;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class MapCache implements AutoCloseable {
    public final ApiClient resource = new ApiClient();
    public boolean closed;
    /**
     * Access order is on, so iteration runs from least to most recently accessed entries.
     */
    public final LinkedHashMap lruEntries = new LinkedHashMap(32, 0.75f, true);
    public final HashMap pages = new HashMap();
    public final HashMap tags = new HashMap();

    @Override
    public final void close() {
        closed = true;
        resource.close();
        pages.clear();
        lruEntries.clear();
        tags.clear();
    }
}
