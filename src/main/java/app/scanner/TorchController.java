package app.scanner;

import com.journeyapps.barcodescanner.BarcodeView;

/** Torch switching for the scanner's barcode view. */
public final class TorchController {
    private TorchController() {
    }

    /** Turns the torch off. */
    public static void disable(BarcodeView view) {
        view.setTorch(false);
    }
}
