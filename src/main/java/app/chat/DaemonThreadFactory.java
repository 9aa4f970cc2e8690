/*
 * Creates daemon threads named "home-art", so pool threads built from it do not keep the process
 * alive on their own.
 */
package app.chat;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "home-art");
        thread.setDaemon(true);
        return thread;
    }
}
