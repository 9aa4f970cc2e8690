/*
 * Maps a symbol to panel data by kind: kind 2 returns the current price as a Double, while kinds
 * 0, 1 and every other kind build the same asset icon from TradePanel.findInstrument.
 */
package app.chat;

import java.util.function.Function;

import org.json.JSONObject;

public final class PriceMapper implements Function {
    public final int kind;
    public final TradePanel panel;

    public PriceMapper(TradePanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        switch (this.kind) {
            case 0: {
                String symbol = (String) value;
                TradePanel tradePanel = this.panel;
                // getClass() only null-checks the panel before the static lookup.
                tradePanel.getClass();
                return tradePanel.createAssetIcon(TradePanel.findInstrument(symbol));
            }
            case 1: {
                String symbol = (String) value;
                TradePanel tradePanel = this.panel;
                tradePanel.getClass();
                return tradePanel.createAssetIcon(TradePanel.findInstrument(symbol));
            }
            case 2: {
                JSONObject validQuote = this.panel.getValidQuote((String) value);
                // With no valid quote the result is NaN rather than null, so callers must test it
                // with Double.isNaN; a quote lacking price also yields NaN through optDouble.
                if (validQuote == null) {
                    return Double.valueOf(Double.NaN);
                }
                return Double.valueOf(validQuote.optDouble("price"));
            }
            default: {
                String symbol = (String) value;
                TradePanel tradePanel = this.panel;
                tradePanel.getClass();
                return tradePanel.createAssetIcon(TradePanel.findInstrument(symbol));
            }
        }
    }
}
