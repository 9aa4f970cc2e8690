/*
 * Runs its stored Runnable whenever the view it is attached to is clicked. The kind value chooses
 * a branch of the switch, but every case from 0 to 27 and the default make the same single call,
 * so what happens on a click depends only on the action given to the constructor.
 */
package app.chat;

import android.view.View;

public final class ActionClickListener7 implements View.OnClickListener {
    /**
     * Branch selector fixed at construction; any int is accepted, and values outside 0 to 27 reach
     * the default branch.
     */
    public final int kind;
    /**
     * Work done on each click; the constructor does not check it, so a null action throws
     * NullPointerException at click time rather than at construction.
     */
    public final Runnable action;

    public ActionClickListener7(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Each case ends in break, so exactly one action.run() call happens per click.
        switch (kind) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2:
                action.run();
                break;
            case 3:
                action.run();
                break;
            case 4:
                action.run();
                break;
            case 5:
                action.run();
                break;
            case 6:
                action.run();
                break;
            case 7:
                action.run();
                break;
            case 8:
                action.run();
                break;
            case 9:
                action.run();
                break;
            case 10:
                action.run();
                break;
            case 11:
                action.run();
                break;
            case 12:
                action.run();
                break;
            case 13:
                action.run();
                break;
            case 14:
                action.run();
                break;
            case 15:
                action.run();
                break;
            case 16:
                action.run();
                break;
            case 17:
                action.run();
                break;
            case 18:
                action.run();
                break;
            case 19:
                action.run();
                break;
            case 20:
                action.run();
                break;
            case 21:
                action.run();
                break;
            case 22:
                action.run();
                break;
            case 23:
                action.run();
                break;
            case 24:
                action.run();
                break;
            case 25:
                action.run();
                break;
            case 26:
                action.run();
                break;
            case 27:
                action.run();
                break;
            default:
                action.run();
                break;
        }
    }
}
