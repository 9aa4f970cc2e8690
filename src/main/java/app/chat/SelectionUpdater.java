/*
 * Performs either a trade-panel selection repaint or a capture-controller update, depending on
 * which constructor built it. Six Object slots hold the constructor arguments, and run() casts
 * them back. The trade-panel constructor sets kind 0 and the capture constructor sets kind 1, so
 * each slot's real type follows kind.
 */
package app.chat;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.session.CameraStateKey;
import app.capture.CaptureController;
import app.media.MediaItem;

import java.util.Map;

public final class SelectionUpdater implements Runnable {
    /**
     * Slots are Object because the two constructors store different types in the same positions.
     * The casts in run() must match the order used by the constructor that set kind.
     */
    public final Object slotA;
    public final Object slotB;
    public final Object slotC;
    public final Object slotD;
    public final Object slotE;
    public final Object slotF;
    public final int kind;
    public SelectionUpdater(CaptureController controller, MediaItem mediaItem, MediaItem mediaItem1, CameraStateKey cameraStateKey, CameraStateKey cameraStateKey1, Map.Entry entry) {
        this.kind = 1;
        this.slotA = controller;
        this.slotB = mediaItem;
        this.slotC = mediaItem1;
        this.slotD = cameraStateKey;
        this.slotE = cameraStateKey1;
        this.slotF = entry;
    }
    /**
     * selection carries the chosen row in element 0. rows, radios, labels and badges each need at
     * least three entries, one per option.
     */
    public SelectionUpdater(TradePanel tradePanel, int[] initialSelection, int[] selection, LinearLayout[] rows, RadioButton[] radios, TextView[] labels, TextView[] badges) {
        this.kind = 0;
        this.slotA = tradePanel;
        this.slotB = selection;
        this.slotC = rows;
        this.slotD = radios;
        this.slotE = labels;
        this.slotF = badges;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                TradePanel tradePanel = (TradePanel)this.slotA;
                int[] selection = (int[])this.slotB;
                LinearLayout[] rows = (LinearLayout[])this.slotC;
                RadioButton[] radios = (RadioButton[])this.slotD;
                TextView[] labels = (TextView[])this.slotE;
                TextView[] badges = (TextView[])this.slotF;

                // Each pass repaints all three options, so only the one at selection[0] appears
                // selected. For selection[0] = 1, radio 1 is checked and radios 0 and 2 are
                // cleared. A value outside 0..2 leaves none selected.
                for (int i = 0; i < 3; i++) {
                    boolean selected = i == selection[0];
                    rows[i].setSelected(selected);
                    radios[i].setChecked(selected);
                    // The row background, label colour and badge background each switch between a
                    // selected and an unselected value.
                    rows[i].setBackground(tradePanel.createBorderedBackground(selected ? -1378836 : -329484, 12, selected ? -15624359 : -1448223));
                    labels[i].setTextColor(selected ? -16749245 : -15195617);
                    badges[i].setBackground(ChatUtils.createRoundedBackground(tradePanel.activity, selected ? -2429215 : -922137, 12));
                }
                break;
            // Kind 1 hands the two media items, the two camera state keys and the map entry to
            // applyEntry in constructor order.
            default:
                ((CaptureController)this.slotA)
                    .applyEntry(
                        (MediaItem)this.slotB,
                        (MediaItem)this.slotC,
                        (CameraStateKey)this.slotD,
                        (CameraStateKey)this.slotE,
                        (Map.Entry)this.slotF
                    );
        }
    }
}
