/*
 * Plain mutable holder of generation counters and an active flag, with no logic.
 */
package app.chat;

public final class SyncState {
    public int requestGen;
    public int sessionGen;
    public boolean active;
    public long generation;
}
