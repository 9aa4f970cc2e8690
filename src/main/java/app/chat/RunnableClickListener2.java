/*
 * Click listener that runs the FundPanel owner's ledgerStore task for every kind value.
 */
package app.chat;

import android.view.View;

public final class RunnableClickListener2 implements View.OnClickListener {
    public final int kind;
    public final FundPanel owner;

    public RunnableClickListener2(FundPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: owner.ledgerStore.run(); break;
            default: owner.ledgerStore.run(); break;
        }
    }
}
