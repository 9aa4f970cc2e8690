/*
 * Turns a view click into a call to the wrapped TaskDispatcher's run method; mode picks a switch
 * branch, but both branches make the same call.
 */
package app.chat;

import android.view.View;

import app.capture.TaskDispatcher;

public final class RunOnClickListener implements View.OnClickListener {
    public final int mode;
    public final TaskDispatcher action;

    public RunOnClickListener(TaskDispatcher taskDispatcher, int mode) {
        this.mode = mode;
        action = taskDispatcher;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                action.run();
                return;
            default:
                action.run();
                return;
        }
    }
}
