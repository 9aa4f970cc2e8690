// Stand-in for CameraX's HandlerScheduledExecutorService (camera-core internal): CameraX is not
// served by any registry. Only the members the code calls.
package e0;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class c_2 implements Executor {
    public final Handler handler;

    public c_2(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
