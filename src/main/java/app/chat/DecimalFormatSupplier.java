/*
 * Supplies a new US-locale DecimalFormat on each get(). Variant 0 gives grouped numbers with two
 * decimals (1234.567 → "1,234.57"), and any other variant gives grouped whole numbers (1234.56 →
 * "1,235"). The fixed US symbols keep comma grouping and a dot decimal point whatever the device
 * locale.
 */
package app.chat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.Supplier;

public final class DecimalFormatSupplier implements Supplier {
    public final int variant;

    public DecimalFormatSupplier(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object get() {
        switch (this.variant) {
            case 0:
                return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
            default:
                return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        }
    }
}
