/*
 * Tests the trade tab of the app against the test backend. Each test seeds state either directly
 * on the backend object or through HTTP calls made with the signed-in user's WebView cookie. It
 * then starts the app, waits until the tab's first load has filled the panel, and drives the UI by
 * label. Helpers pull to refresh with synthetic touches, count shown labels, and read positions,
 * orders and close reasons back from the API. Another helper brings up a speech engine so spoken
 * alerts can be checked. Backend amounts are cents, and yuan formats them for comparison with
 * shown text.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import app.chat.ApiClient;
import backend.Backend;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The trade tab (交易游戏): the contract account, the up/down game, settings, assets and records. */
public class TradeTest extends AppTest {
    /**
     * Set by open, or directly by a test; backend wallet and order lookups use its id.
     */
    Backend.User me;

    /** Signs in, starts the app and opens the trade tab. */
    void open() {
        me = signedIn("13800000001", "小林");
        launch();
    }

    /** Starts the app for the signed-in user and opens the trade tab. */
    void launch() {
        start("暂不开启");
        Ui.click("暂不开启");
        MarketTest.windowsVisible();
        Ui.click("交易游戏");
        Ui.waitForText("看涨（做多）");
        app.chat.TradePanel p = home.get().tradePanel;
        // The first load fills these panel fields asynchronously. Waiting for every one of them,
        // including a non-negative balance and a non-empty status message, keeps later assertions
        // from racing it.
        Ui.waitFor("the trade tab's first load", () -> p.gameHost.pointsConfig != null && p.accountJson != null && p.availableBalance >= 0
                && p.positions != null && p.orders != null && p.settingsJson != null && !p.lastMessage.isEmpty());
    }

    /** Calls the backend as the signed-in user, as another device of theirs would. */
    JSONObject api(String method, String path, String body) throws Exception {
        return call(backend, method, path, body);
    }

    static JSONObject call(Backend backend, String method, String path, String body) throws Exception {
        // The cookie the app's WebView cookie store holds for the API origin makes the call act as
        // the signed-in user; any status other than 200 fails before the body is parsed.
        HttpURLConnection c = send(backend, CookieManager.getInstance().getCookie(ApiClient.origin()), method, path, body);
        assertEquals(200, c.getResponseCode());
        return new JSONObject(reply(c));
    }

    /** Drags the trade page down from its top past the refresh distance and lets go (replies wait for the next idle). */
    static void pull() {
        View scroll = null;
        // The tagged scroll view is found among the shown views; if the tag repeats, the last
        // match is used.
        for (View v : Ui.shown()) if ("trade-pull-scroll".equals(v.getTag())) scroll = v;
        long t = SystemClock.uptimeMillis();
        // The drag is 200 dp in pixels. At density 2 that is 400 px, and the steps place the
        // finger at y 10, 210 and 410, then lift at 410, with every event sharing one timestamp.
        float y = scroll.getResources().getDisplayMetrics().density * 200;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 10, 10 + step[1] * y / 2, 0);
            scroll.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static String yuan(long cents) {
        // Splits cents into whole yuan and a two-digit remainder: 123456 gives "¥1234.56" and 5
        // gives "¥0.05", with no thousands separators.
        return String.format("¥%d.%02d", cents / 100, cents % 100);
    }

    @Test public void tradeTabLoadsAccountOrdersAndPreferencesAndPullRefreshes() throws Exception {
        me = signedIn("13800000001", "小林");
        // Orders are placed through the API before launch, and the wallet is credited between
        // calls, adding funds before the next order.
        api("POST", "/chat/trading/entrust", "{\"reference\":\"e1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true,\"kind\":\"limit\",\"target\":1000}");
        backend.trade.credit(me.id, 1_000_000);
        api("POST", "/chat/trading/positions", "{\"reference\":\"p1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true}");
        backend.trade.credit(me.id, 2_000_000);
        api("POST", "/chat/trading/game/orders", "{\"reference\":\"g1\",\"symbol\":\"btc\",\"direction\":\"up\",\"stakeCents\":10000,\"tier\":2,\"revision\":1}");
        // Preference amounts are in cents: 888800 appears as 8888 and 12300 as 123 on the settings
        // page checked at the end.
        api("POST", "/chat/trading/game/preferences", "{\"symbol\":\"gold\",\"stakeCents\":20000,\"dailyStakeCents\":888800,\"dailyLossCents\":12300,\"streak\":4,\"pause\":true}");
        backend.market.setPrice("gold", 2345.67);
        launch();
        // The saved symbol is gold, so its 2345.67 price appears, with a thousands separator, once
        // the tab loads.
        Ui.waitForText("2,345.67");
        Ui.waitForText("持仓(1)");
        Ui.click("进入合约交易 ›");
        Ui.waitForText("委托(1)");
        assertTrue(Ui.showsText("持仓(1)"));
        Ui.waitForText(yuan(backend.trade.wallet(me.id).available));
        // The credit comes after the balance is already shown, so only the pull refresh can show
        // the new available amount.
        backend.trade.credit(me.id, 50_000);
        pull();
        assertTrue(Ui.showsText("正在刷新…"));
        Ui.waitFor("the refresh", () -> !Ui.showsText("正在刷新…"));
        assertTrue(Ui.showsText(yuan(backend.trade.wallet(me.id).available)));
        Ui.click("设置");
        Ui.waitForText("8888");
        assertTrue(Ui.showsText("123"));
    }

    @Test public void anotherProductTileShowsItsPriceWithoutAPull() {
        open();
        backend.market.setPrice("gold", 2345.67);
        Ui.click("黄金");
        Ui.waitForText("2,345.67");
    }

    @Test public void backOnTradeFromAssetsEitherWayTheQuoteLoadsAgain() {
        open();
        Ui.click("资产");
        backend.market.setPrice("btc", 62345.5);
        Ui.click("交易");
        Ui.waitForText("62,345.50");
        Ui.click("资产");
        backend.market.setPrice("btc", 63456.75);
        // Leaving assets with the back dispatcher must reload the quote just as tapping the trade
        // tab does.
        home.get().getOnBackPressedDispatcher().onBackPressed();
        Ui.waitForText("63,456.75");
    }

    @Test public void contractOrdersAtMarketAndLimitAfterTheirEstimate() throws Exception {
        open();
        Ui.click("进入合约交易 ›");
        // Choosing 止盈 before ordering sets a take-profit of 50 bps, or 0.5 %, with no stop.
        Ui.click("止盈");
        Ui.click("↑  做多");
        Ui.waitForText("预计开仓手续费");
        Ui.click("确认下单");
        Ui.waitForText("持仓(1)");
        JSONObject position = api("GET", "/chat/trading/positions", null).getJSONArray("positions").getJSONObject(0);
        assertEquals("btc", position.getString("symbol"));
        assertEquals("long", position.getString("direction"));
        assertEquals(50, position.getInt("profitBps"));
        assertTrue(position.isNull("stopBps"));

        backend.trade.credit(me.id, 1_000_000);
        Ui.click("限价");
        // A zero limit price is refused in the field itself, before any estimate or request.
        Ui.type("输入价格", "0");
        Ui.click("↓  做空");
        assertEquals("请输入大于 0 的限价，最多六位小数", Ui.error("输入价格"));
        Ui.type("输入价格", "99999");
        Ui.click("↓  做空");
        Ui.waitForText("预计开仓手续费");
        Ui.click("确认下单");
        Ui.waitForText("委托(1)");
        JSONObject order = api("GET", "/chat/trading/entrust", null).getJSONArray("orders").getJSONObject(0);
        assertEquals("limit", order.getString("kind"));
        assertEquals("short", order.getString("direction"));
        assertEquals(99999, order.getDouble("target"), 0);
    }

    /**
     * Seeds two pending btc limit entrusts and two positions, a btc long at 20x and a gold short
     * at 40x, crediting after each call. It then opens the contract page and waits for both
     * counts.
     */
    void seedContracts() throws Exception {
        me = signedIn("13800000001", "小林");
        for (String ref : new String[]{"e1", "e2"}) {
            api("POST", "/chat/trading/entrust", "{\"reference\":\"" + ref + "\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true,\"kind\":\"limit\",\"target\":1000}");
            backend.trade.credit(me.id, 1_000_000);
        }
        api("POST", "/chat/trading/positions", "{\"reference\":\"p1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true}");
        backend.trade.credit(me.id, 1_000_000);
        api("POST", "/chat/trading/positions", "{\"reference\":\"p2\",\"symbol\":\"gold\",\"direction\":\"short\",\"leverage\":40,\"full\":true}");
        launch();
        Ui.click("进入合约交易 ›");
        Ui.waitFor("the orders", () -> Ui.showsText("持仓(2)") && Ui.showsText("委托(2)"));
    }

    /**
     * Only TextViews whose whole text equals the given text are counted; a label that merely
     * contains it is not.
     */
    static int count(String text) {
        int n = 0;
        for (View v : Ui.shown()) if (v instanceof android.widget.TextView t && t.getText().toString().equals(text)) n++;
        return n;
    }

    /**
     * Returns the first listed position with the symbol and no closedAt, or null when none is
     * open.
     */
    JSONObject openPosition(String symbol) throws Exception {
        org.json.JSONArray all = api("GET", "/chat/trading/positions", null).getJSONArray("positions");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).isNull("closedAt") && all.getJSONObject(i).getString("symbol").equals(symbol)) return all.getJSONObject(i);
        return null;
    }

    String reasons() throws Exception {
        StringBuilder out = new StringBuilder();
        org.json.JSONArray all = api("GET", "/chat/trading/positions", null).getJSONArray("positions");
        // Close reasons are joined in reverse of the API's list order; the test expects "partial"
        // after a partial close, and "partial reverse" once a reverse follows.
        for (int i = all.length() - 1; i >= 0; i--) if (!all.getJSONObject(i).isNull("closeReason")) out.append(all.getJSONObject(i).getString("closeReason")).append(' ');
        return out.toString().trim();
    }

    @Test public void positionsTakeProtectionAndClosePartlyReverseAndAll() throws Exception {
        seedContracts();
        Ui.click("持仓(2)");
        Ui.click("黄金(1)");
        assertEquals(1, count("部分平仓"));
        assertTrue(Ui.find("40x") != null && Ui.find("20x") == null);
        Ui.click("BTC(1)");
        Ui.click("止盈 未设置 ✎");
        Ui.type("价格变动幅度（%）", "1.5");
        Ui.click("保存");
        Ui.waitFor("the take-profit", () -> Ui.find("止盈 未设置 ✎") == null);
        // A move of 1.5 % entered in the dialog is stored as 150 bps.
        assertEquals(150, openPosition("btc").getInt("profitBps"));

        Ui.click("部分平仓");
        Ui.click("50%");
        Ui.click("确认部分平仓");
        Ui.waitFor("the partial close", () -> { try { return reasons().equals("partial"); } catch (Exception e) { throw new AssertionError(e); } });
        // The remaining quantity reported by the API must be what the card now shows, followed by
        // the 张 unit.
        Ui.waitForText(openPosition("btc").getString("quantity") + " 张");
        Ui.click("反手");
        Ui.click("确认反手");
        Ui.waitFor("the reverse", () -> { try { return reasons().equals("partial reverse"); } catch (Exception e) { throw new AssertionError(e); } });
        // Reversing closes the btc long and opens a short in its place.
        assertEquals("short", openPosition("btc").getString("direction"));
        Ui.click("黄金(1)");
        Ui.click("平仓");
        Ui.click("确认平仓");
        Ui.waitForText("持仓(1)");
        assertEquals(null, openPosition("gold"));
        Ui.click("全部(1)");
        // The one-click close under the all filter closes the btc position that remains.
        Ui.click("一键平仓");
        Ui.click("确认平仓");
        Ui.waitForText("持仓(0)");
        assertEquals(null, openPosition("btc"));
    }

    int pendingOrders() throws Exception {
        int n = 0;
        org.json.JSONArray all = api("GET", "/chat/trading/entrust", null).getJSONArray("orders");
        // Only orders whose status is "pending" count; cancelled ones stay in the list with
        // another status.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("status").equals("pending")) n++;
        return n;
    }

    @Test public void entrustsAreFilteredAndCancelledOneOrAll() throws Exception {
        seedContracts();
        Ui.click("委托(2)");
        // The conditional filter shows no cancel buttons, while the limit filter shows both seeded
        // entrusts.
        Ui.click("条件委托(0)");
        assertEquals(0, count("撤单"));
        Ui.click("限价委托(2)");
        assertEquals(2, count("撤单"));
        Ui.click("撤单");
        Ui.click("确认撤单");
        Ui.waitForText("委托(1)");
        Ui.waitFor("the cancel", () -> { try { return pendingOrders() == 1; } catch (Exception e) { throw new AssertionError(e); } });
        Ui.click("批量撤单");
        // The batch confirmation states how many pending entrusts remain.
        assertTrue(Ui.showsText("共 1 笔待处理委托"));
        Ui.click("确认撤单");
        Ui.waitForText("委托(0)");
        Ui.waitFor("the batch cancel", () -> { try { return pendingOrders() == 0; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test public void gameOrdersAtMarketAndLimitAreCancelledAndRecorded() throws Exception {
        open();
        Ui.click("↑  看涨（做多）");
        Ui.click("确认下单");
        Ui.waitForText("下单成功");
        Ui.click("知道了");
        Ui.click("市价开单   ▾");
        Ui.click("限价委托");
        ((android.widget.EditText) Ui.find("委托价格")).setText("1000");
        Ui.click("确定");
        Ui.click("↑  看涨（做多）");
        Ui.click("确认下单");
        Ui.waitForText("委托已提交");
        Ui.click("知道了");
        // The backend lists the later limit order first, waiting at limitPrice "1000", and the
        // earlier market order second, open.
        List<Map<String, Object>> orders = backend.game.ordersOf(me.id);
        assertEquals("waiting", orders.get(0).get("status"));
        assertEquals("1000", ((Map<?, ?>) orders.get(0).get("terms")).get("limitPrice"));
        assertEquals("open", orders.get(1).get("status"));

        Ui.click("委托(1)");
        Ui.click("撤单");
        Ui.click("确认撤单");
        Ui.waitFor("the cancel", () -> "canceled".equals(backend.game.ordersOf(me.id).get(0).get("status")));
        Ui.waitForText("已取消 (1)");

        Map<?, ?> terms = (Map<?, ?>) orders.get(1).get("terms");
        // Setting btc one unit above the win price (micros divided by 1e6) settles the open order,
        // which the refresh shows as no holdings and a history entry.
        backend.market.setPrice("btc", ((Number) terms.get("winPriceMicros")).longValue() / 1e6 + 1);
        pull();
        Ui.waitForText("持仓(0)");
        Ui.click("历史");
        // The entry price is shown from its micros with thousands separators and two decimals.
        assertTrue(Ui.showsText("入场 " + String.format("%,.2f", ((Number) terms.get("entryPriceMicros")).longValue() / 1e6)));
    }

    @Test public void gameOrderUnderTheMinimumOrWithoutAQuoteIsRefused() {
        open();
        Ui.click("资金来源　交易账户  ▾");
        // With combined funds and a ¥10 stake the total is under the ¥50.00 minimum, so a notice
        // appears and no order is sent.
        Ui.clickRow("合并资金");
        Ui.click("¥10");
        Ui.click("↑  看涨（做多）");
                assertTrue(Ui.showsText("最低总投入为 ¥50.00"));
        Ui.click("知道了");
        Ui.click("¥100");
        // A halted btc quote, once refreshed into the tab, makes the next order be refused
        // locally, leaving the backend with no game orders.
        backend.market.halt("btc", true);
        pull();
        Ui.waitFor("the refresh", () -> !Ui.showsText("正在刷新…"));
        Ui.click("↑  看涨（做多）");
        assertTrue(Ui.showsText("当前报价不可用"));
        assertTrue(backend.game.ordersOf(me.id).isEmpty());
    }

    static void fill(String label, String value) {
        ((android.widget.EditText) Ui.find(label)).setText(value);
        Ui.idle();
    }

    @Test public void gameSettingsAreSavedOnlyWithBothDailyLimitsAndContractDefaultsApply() throws Exception {
        open();
        Ui.click("设置");
        Ui.click("¥500");
        Ui.click("黄金");
        fill("单日投入上限", "0");
        View save = Ui.find("保存");
        save.performClick();
        // With a daily stake limit of 0 the save is refused before any request, so the button
        // stays enabled; the message names the state this assertion rules out.
        assertTrue("a save in flight disables the button", save.isEnabled());
        Ui.idle();
        fill("单日投入上限", "2500.5");
        fill("单日亏损上限", "800");
        Ui.click("保存");
        Ui.waitFor("the save", () -> "设置已保存".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        JSONObject prefs = api("GET", "/chat/trading/game/preferences", null);
        // ¥500 is stored as 50000 cents, 2500.5 as 250050 and 800 as 80000.
        assertEquals("gold", prefs.getString("symbol"));
        assertEquals(50_000, prefs.getLong("stakeCents"));
        assertEquals(250_050, prefs.getLong("dailyStakeCents"));
        assertEquals(80_000, prefs.getLong("dailyLossCents"));

        Ui.click("合约交易");
        // The contract defaults chosen here, 40x and a default stop, are applied to the next
        // contract order as leverage 40 and 25 bps.
        Ui.click("40x");
        Ui.click("默认开启止损");
        Ui.click("交易");
        Ui.click("进入合约交易 ›");
        Ui.click("↓  做空");
        Ui.waitForText("预计开仓手续费");
        Ui.click("确认下单");
        Ui.waitForText("持仓(1)");
        JSONObject position = api("GET", "/chat/trading/positions", null).getJSONArray("positions").getJSONObject(0);
        assertEquals(40, position.getInt("leverage"));
        assertEquals(25, position.getInt("stopBps"));
    }

    /** A PNG file holding a QR code of the text, as a photo of a payout code would. */
    static android.net.Uri qrImage(String text) throws Exception {
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each pixel is black where the code's matrix bit is set and white elsewhere, at the
        // matrix's own 240×240 size.
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        java.io.File file = java.io.File.createTempFile("payout", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        return android.net.Uri.fromFile(file);
    }

    @Test public void withdrawalNeedsAPayoutQrAndAnAmountOfCents() throws Exception {
        open();
        Ui.click("资产");
        Ui.click("提现");
        Ui.waitForText("提交提现申请");
        Ui.type("请输入提现金额", "50");
        Ui.click("提交提现申请");
        assertTrue(Ui.showsText("请先添加收款二维码"));
        Ui.click("知道了");
        Ui.click("＋ 添加收款码");
        // The payout picker is started for a result from the home activity and is answered with
        // the generated QR PNG.
        android.content.Intent pick = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        shadowOf(home.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(qrImage("wxp://f2f0payout")));
        Ui.waitForText("更换收款码");
        // Three decimal places are refused before any request.
        Ui.type("请输入提现金额", "12.345");
        Ui.click("提交提现申请");
        assertTrue(Ui.showsText("请输入有效金额，最多两位小数"));
        Ui.click("知道了");
        Ui.type("请输入提现金额", "88.5");
        Ui.click("提交提现申请");
        Ui.waitForText("提现申请已提交，等待审核。");
        // ¥88.50 is 8850 cents, moved from available to held; the expected available assumes a
        // starting balance of 10_000_000 cents.
        assertEquals(10_000_000 - 8_850, backend.trade.wallet(me.id).available);
        assertEquals(8_850, backend.trade.wallet(me.id).held);
    }

    @Test public void assetsShowOverviewPieCurveCalendarAndRecharges() throws Exception {
        me = signedIn("13800000001", "小林");
        JSONObject first = api("POST", "/chat/trading/positions", "{\"reference\":\"p1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true}");
        api("POST", "/chat/trading/positions/" + first.getJSONObject("position").getString("id") + "/close", "{\"reference\":\"c1\"}");
        backend.trade.credit(me.id, 500_000);
        api("POST", "/chat/trading/positions", "{\"reference\":\"p2\",\"symbol\":\"gold\",\"direction\":\"long\",\"leverage\":20,\"full\":true}");
        launch();
        Ui.click("资产");
        backend.Trade.Wallet w = backend.trade.wallet(me.id);
        // The net of the first day in the account's performance is negative here, as the calendar
        // check shows.
        long net = api("GET", "/chat/trading/account", null).getJSONObject("performance").getJSONArray("days").getJSONObject(0).getLong("net");
        // Total assets are available plus margin in yuan with separators, so 1,234,567 cents
        // appears as ¥12,345.67.
        Ui.waitForText(String.format("¥%,.2f", (w.available + w.margin) / 100.0));
        Ui.waitForText("区间收益  ¥" + String.format("%.2f", net / 100.0));
        // The pie's values must come in the order available, margin, entrust-held, held.
        assertTrue(java.util.Arrays.equals(new long[]{w.available, w.margin, w.entrustHeld, w.held}, ((app.chat.ChartView) Ui.find("账户资产分布")).pieValues));
        Ui.click("收益日历");
        // A loss is shown with a U+2212 minus sign before the amount, so −net gives the shown
        // magnitude.
        assertTrue(Ui.showsText("亏损天数") && Ui.showsText(String.format("−¥%.2f", -net / 100.0)));
        Ui.click("充值");
        Ui.click("人工登记");
        Ui.click("查看充值记录");
        assertEquals(2, count("充值登记"));
        // The 500000-cent credit appears in the list as +5,000.00.
        assertTrue(Ui.showsText("+5,000.00"));
    }

    @Test public void bonusMoneyShowsItsLedgerAndWithdrawsWithinItsRange() throws Exception {
        me = signedIn("13800000001", "小林");
        backend.game.grantBonus(me.id, "checkin-2026-12-01", 10_000, 35_000);
        launch();
        Ui.click("资产");
        // The bonus ledger shows ¥350.00 in all, of which ¥200.00 can be withdrawn.
        Ui.click("体验金  ¥350.00  ›");
        Ui.waitForText("签到体验金");
        assertTrue(Ui.showsText("¥200.00"));
        Ui.click("申请提现");
        // 200.01 is over the ¥200.00 shown, so the field shows the range error and nothing is
        // sent.
        Ui.type("提现金额（元）", "200.01");
        Ui.click("提交审核");
        assertEquals("请输入可提现范围内的金额，最多两位小数", Ui.error("提现金额（元）"));
        // Two ¥50 requests follow. After each one the API lists that many requests and the
        // withdrawable amount drops, 200 to 150 to 100; the second round first waits for the
        // reloaded ledger to bring the button back.
        for (int round = 1; round <= 2; round++) {
            if (round == 2) {
                Ui.waitFor("the reloaded ledger", () -> Ui.find("申请提现") != null);
                Ui.click("申请提现");
            }
            Ui.type("提现金额（元）", "50");
            Ui.click("提交审核");
            int expected = round;
            Ui.waitFor("the request", () -> {
                try { return api("GET", "/chat/trading/game/bonus", null).getJSONArray("requests").length() == expected; } catch (Exception e) { throw new AssertionError(e); }
            });
            Ui.waitFor("the ledger", () -> Ui.showsText("¥" + (200 - 50 * expected) + ".00"));
        }
        Ui.waitFor("both requests in the ledger", () -> count("¥50.00   待审核") == 2);
    }

    /** A won game order of ¥100 on btc, placed and settled now; returns its net in cents. */
    long wonGameOrder(String reference) throws Exception {
        // A ¥100 tier-0 up order is settled by moving btc one unit past its win price. The net is
        // read from the backend's first listed order, which is the newest. The set price is then
        // cleared.
        JSONObject o = api("POST", "/chat/trading/game/orders", "{\"reference\":\"" + reference + "\",\"symbol\":\"btc\",\"direction\":\"up\",\"stakeCents\":10000,\"tier\":0,\"revision\":1}").getJSONObject("order");
        backend.market.setPrice("btc", o.getJSONObject("terms").getLong("winPriceMicros") / 1e6 + 1);
        long net = ((Number) backend.game.ordersOf(me.id).get(0).get("net")).longValue();
        backend.market.setPrice("btc", null);
        return net;
    }

    @Test public void yesterdaysSettlementBannerOpensTheSettlementHistory() throws Exception {
        me = signedIn("13800000001", "小林");
        wonGameOrder("g0");
        backend.game.backdate(me.id, 3);
        // The banner sums the two orders dated yesterday; g0, dated earlier, appears only once the
        // range widens to seven days.
        long net = wonGameOrder("g1") + wonGameOrder("g2");
        backend.game.backdate(me.id, 1);
        start("暂不开启");
        Ui.click("暂不开启");
        MarketTest.windowsVisible();
        Ui.click("交易游戏");
        Ui.waitForText("昨日结算");
        assertTrue(Ui.showsText(String.format("+¥%.2f", net / 100.0)));
        Ui.click("查看详情 ›");
        Ui.waitForText("交易明细（2 笔）");
        Ui.click("BTC/USDT");
        assertTrue(Ui.showsText("订单详情"));
        Ui.click("我知道了");
        // The range picker is labelled with yesterday's date in the Asia/Shanghai zone.
        Ui.click(java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).minusDays(1) + " ▾");
        Ui.clickRow("最近7天");
        Ui.waitForText("交易明细（3 笔）");
    }

    /** The device's speech engine (with Chinese) finishes starting, as it would some moments after it is asked for. */
    static void speechEngineStarts() {
        // Chinese must be available before the engine reports success, and the init callback is
        // invoked by hand as the device would invoke it.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.SIMPLIFIED_CHINESE);
        Ui.waitFor("a speech engine", () -> org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Ui.idle();
    }

    static List<String> spoken() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // With no engine created yet, nothing has been spoken.
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    @Test public void gameResultsAndFillsAreToastedAndSpoken() throws Exception {
        me = signedIn("13800000001", "小林");
        // Order alerts and voice are switched on in the stored preferences before the app starts.
        api("POST", "/chat/trading/game/preferences", "{\"symbol\":\"btc\",\"stakeCents\":10000,\"dailyStakeCents\":1000000,\"dailyLossCents\":300000,\"streak\":3,\"pause\":true,\"orderAlerts\":true,\"voice\":true}");
        JSONObject order = api("POST", "/chat/trading/game/orders", "{\"reference\":\"g1\",\"symbol\":\"btc\",\"direction\":\"up\",\"stakeCents\":10000,\"tier\":0,\"revision\":1}").getJSONObject("order");
        api("POST", "/chat/trading/entrust", "{\"reference\":\"e1\",\"symbol\":\"gold\",\"direction\":\"long\",\"leverage\":20,\"full\":true,\"kind\":\"limit\",\"target\":1000}");
        launch();
        Ui.waitForText("持仓(1)");
        backend.market.setPrice("btc", order.getJSONObject("terms").getLong("winPriceMicros") / 1e6 + 1);
        long net = ((Number) backend.game.ordersOf(me.id).get(0).get("net")).longValue();
        pull();
        String result = String.format("游戏订单已结算，净盈亏 ¥%.2f", net / 100.0);
        Ui.waitFor("the result toast", () -> result.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        speechEngineStarts();
        // The result is toasted before the engine is ready and is still spoken once it reports
        // success.
        assertEquals(List.of(result), spoken());

        Ui.click("设置");
        Ui.click("合约交易");
        // Voice is enabled here through the contract settings before the fill.
        Ui.click("语音播报");
        Ui.click("交易");
        Ui.click("进入合约交易 ›");
        Ui.waitForText("委托(1)");
        // Gold at 999 is below the long entrust's 1000 target, so the next refresh fills it; the
        // fill is toasted and spoken after the earlier result.
        backend.market.setPrice("gold", 999.0);
        pull();
        Ui.waitFor("the fill toast", () -> "委托已成交".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(result, "委托已成交"), spoken());
    }

    /** Taps the first shown view with the text (Ui.click takes the last). */
    static void clickFirst(String text) {
        for (View v : Ui.shown())
            if (v instanceof android.widget.TextView t && t.getText().toString().equals(text)) {
                while (!v.isClickable() && v.getParent() instanceof View parent) v = parent;
                v.performClick();
                Ui.idle();
                return;
            }
        throw new AssertionError("no view " + text);
    }

    @Test public void strategyCentreFiltersItsSampleStrategies() {
        open();
        Ui.click("策略");
        // Three sample strategies show at first and one under the gold filter. Under all symbols
        // with the ended filter, two show and none is in progress.
        assertEquals(3, count("入场区间"));
        Ui.click("黄金");
        assertEquals(1, count("入场区间"));
        assertTrue(Ui.showsText("黄金 XAUUSD"));
        Ui.click("全部品种");
        clickFirst("已结束");
        assertEquals(2, count("入场区间"));
        assertEquals(0, count("进行中"));
        Ui.click("趋势研究员");
        assertTrue(Ui.showsText("示例策略 · XAUUSD"));
    }

    @Test public void profileRecordPagesOpenTheirLists() throws Exception {
        me = signedIn("13800000001", "小林");
        wonGameOrder("g1");
        api("POST", "/chat/trading/withdrawals", "{\"reference\":\"w1\",\"amount\":1234,\"method\":\"alipay\",\"qrPng\":\"x\"}");
        backend.trade.credit(me.id, 5_000);
        launch();
        Ui.click("我的");
        Ui.click("交易记录");
        Ui.waitForText("↗ 看涨");
        assertTrue(Ui.showsText("交易记录") && Ui.showsText("全部结果 ▾"));
        Ui.click("返回我的页面");
        Ui.click("提现记录");
        Ui.waitForText("提现申请");
        // The withdrawal page lists only withdrawal requests, and the recharge page below only
        // recharges.
        assertEquals(0, count("充值登记"));
        // The back key leaves a record page for the profile, as its header's back does.
        home.get().getOnBackPressedDispatcher().onBackPressed();
        Ui.click("充值记录");
        Ui.waitForText("充值登记");
        assertEquals(0, count("提现申请"));
    }
}
