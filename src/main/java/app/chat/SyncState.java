package app.chat;

/**
 * A plain mutable holder with no checks. Fields start at zero and false.
 */
public final class SyncState {
    public int count;
    public int version;
    public boolean active;
    public long timestamp;
}
