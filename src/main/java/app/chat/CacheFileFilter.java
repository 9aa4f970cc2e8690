/*
 * Accepts only entries whose name ends in .bin; the directory is ignored.
 */
package app.chat;

import java.io.File;
import java.io.FilenameFilter;

public final class CacheFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File directory, String name) {
        return name.endsWith(".bin");
    }
}
