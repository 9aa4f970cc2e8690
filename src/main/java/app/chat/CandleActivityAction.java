/*
 * Runs one candle-chart screen action picked by an action code: closing the screen, toggling a
 * stored favorite or the expanded state, reloading candles and/or the quote, refreshing the
 * favorite button, or opening a market-data page in a browser.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.cyvenor.qingchat.FinanceCandleActivity;

public final class CandleActivityAction implements Runnable {
    public final int action;
    public final FinanceCandleActivity activity;

    public CandleActivityAction(FinanceCandleActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 6 -> activity.finish();

            // Arrow cases never fall through, so this default, though placed early, only catches
            // codes outside 0 to 6; e.g. roomId "btc" flips key "market.favorite.btc".
            default -> {
                // The favorite flag is stored under "market.favorite." plus the market roomId. Each
                // run flips its presence.
                activity.favoriteStore.updateValue("market.favorite.".concat(activity.market.roomId),
                        !activity.favoriteStore.getBooleanValue("market.favorite.".concat(activity.market.roomId)));
                activity.updateFavoriteButton();
            }

            case 1 -> {
                activity.expanded = !activity.expanded;
                activity.updateExpandButton();
            }

            case 2 -> {
                FinanceCandleActivity page = activity;
                // Candles load before the quote; codes 0 and 3 each run just one of these two
                // loads.
                page.loadCandles();
                page.loadQuote();
            }

            case 3 -> {
                FinanceCandleActivity page = activity;
                page.loadQuote();
            }

            case 0 -> {
                FinanceCandleActivity page = activity;
                page.loadCandles();
            }

            case 4 -> {
                // Skipped while the favorite button has not been created yet.
                if (activity.favoriteButton != null) {
                    activity.updateFavoriteButton();
                }
            }

            case 5 -> {
                // Any roomId without an entry of its own, unknown ones included, gets the general
                // markets page.
                String url = switch (activity.market.roomId) {
                    case "hsi" -> "https://www.gate.com/docs/developers/apiv4/en/cfd/";
                    case "a50" -> "https://www.sgx.com/derivatives/products/chinaA50";
                    case "btc", "gold" -> "https://www.okx.com/docs-v5/en/#rest-api-market-data";
                    default -> "https://biquote.io/markets/";
                };
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException error) {
                    ChatUtils.showToast(activity, "暂无可用浏览器");
                }
            }
        }
    }
}
