/*
 * Holds an id with two volatile flags that other threads can read.
 */
package app.chat;

public final class StateHolder {
  public final String id;
  public volatile boolean active;
  public volatile boolean paused;

  public StateHolder(String id) {
    super();
    this.id = id;
  }
}
