package app.chat.widget;

/**
 * A shared mutable holder. For a call it ties a WebRTC session to the call screen that started it
 * and to the request id it was started under; the session's callbacks act only while that id is
 * still the screen's current one. MomentsAdapter keeps its view-type counter and table in it.
 */
public final class CallRef {
    public Object activity;
    public int sessionId;
    public int nextViewType;
    public Object globalTypes;
}
