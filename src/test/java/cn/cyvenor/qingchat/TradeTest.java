package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import app.chat.ApiClient;
import backend.Backend;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** The trade tab (交易游戏): the contract account, the up/down game, settings, assets and records. */
public class TradeTest extends AppTest {
    Backend.User me;

    /** Signs in, starts the app and opens the trade tab. */
    TradePanelHost open() {
        me = signedIn("13800000001", "小林");
        start("暂不开启");
        Ui.click("暂不开启");
        MarketTest.windowsVisible();
        Ui.click("交易游戏");
        Ui.waitForText("看涨（做多）");
        return null;
    }

    interface TradePanelHost {}

    /** Calls the backend as the signed-in user, as another device of theirs would. */
    JSONObject api(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(ApiClient.origin()));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Drags the trade page down from its top past the refresh distance and lets go (replies wait for the next idle). */
    static void pull() {
        View scroll = null;
        for (View v : Ui.shown()) if ("trade-pull-scroll".equals(v.getTag())) scroll = v;
        long t = SystemClock.uptimeMillis();
        float y = scroll.getResources().getDisplayMetrics().density * 200;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 10, 10 + step[1] * y / 2, 0);
            scroll.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static String yuan(long cents) {
        return String.format("¥%d.%02d", cents / 100, cents % 100);
    }

    @Test public void tradeTabLoadsAccountOrdersAndPreferencesAndPullRefreshes() throws Exception {
        me = signedIn("13800000001", "小林");
        api("POST", "/chat/trading/entrust", "{\"reference\":\"e1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true,\"kind\":\"limit\",\"target\":1000}");
        backend.trade.credit(me.id, 1_000_000);
        api("POST", "/chat/trading/positions", "{\"reference\":\"p1\",\"symbol\":\"btc\",\"direction\":\"long\",\"leverage\":20,\"full\":true}");
        backend.trade.credit(me.id, 2_000_000);
        api("POST", "/chat/trading/game/orders", "{\"reference\":\"g1\",\"symbol\":\"btc\",\"direction\":\"up\",\"stakeCents\":10000,\"tier\":2,\"revision\":1}");
        api("POST", "/chat/trading/game/preferences", "{\"symbol\":\"gold\",\"stakeCents\":20000,\"dailyStakeCents\":888800,\"dailyLossCents\":12300,\"streak\":4,\"pause\":true}");
        start("暂不开启");
        Ui.click("暂不开启");
        MarketTest.windowsVisible();
        Ui.click("交易游戏");
        Ui.waitForText("持仓(1)");
        Ui.click("进入合约交易 ›");
        Ui.waitForText("委托(1)");
        assertTrue(Ui.showsText("持仓(1)"));
        assertTrue(Ui.showsText(yuan(backend.trade.wallet(me.id).available)));
        backend.trade.credit(me.id, 50_000);
        pull();
        assertTrue(Ui.showsText("正在刷新…"));
        Ui.waitFor("the refresh", () -> !Ui.showsText("正在刷新…"));
        assertTrue(Ui.showsText(yuan(backend.trade.wallet(me.id).available)));
        Ui.click("设置");
        assertTrue(Ui.showsText("8888"));
        assertTrue(Ui.showsText("123"));
    }

    /** The error shown on the input with the given hint. */
    static CharSequence errorOn(String hint) {
        for (View v : Ui.shown())
            if (v instanceof android.widget.EditText e && e.getHint() != null && e.getHint().toString().equals(hint)) return e.getError();
        throw new AssertionError("no field " + hint);
    }

    @Test public void contractOrdersAtMarketAndLimitAfterTheirEstimate() throws Exception {
        open();
        Ui.click("进入合约交易 ›");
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
        Ui.type("输入价格", "0");
        Ui.click("↓  做空");
        assertEquals("请输入大于 0 的限价，最多六位小数", String.valueOf(errorOn("输入价格")));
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

    @Test public void explore() throws Exception {
        open();
        Ui.click("进入合约交易 ›");
        Ui.click("↑  做多");
        Ui.waitFor("est", () -> Ui.showsText("预估数量"));
        System.err.println("DBG1 " + Ui.texts());
        Ui.waitFor("x", () -> false);
    }
}
