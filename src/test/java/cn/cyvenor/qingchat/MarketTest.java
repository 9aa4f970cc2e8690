/*
 * Exercises the market screens reached from the home page: the quote list, the candle page of one
 * market, favourites, the home quote strip and the financial calendar. home signs in and passes
 * the first prompt. quoteList opens the list and waits for its quotes. candlePage taps a market
 * there and builds the candle activity from the intent the list started. Expected values come from
 * the backend itself: TradeTest.call reads account state and calendar events, which favourite and
 * events compare with what the screens show. windowsVisible is called before waiting for data on
 * screens that show it only in a visible window.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.chat.Candle;
import app.chat.KLineChartView;
import app.chat.QuoteUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Markets from the home cards: the quote list, the candle page, favourites, the home strip and the calendar. */
public class MarketTest extends AppTest {
    /**
     * Both today and each event's start time are turned into calendar days in this zone, so the
     * expected counts use the same day boundaries.
     */
    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");

    /** The window manager tells a shown activity's window it is visible; Robolectric does not, so it is told here. */
    static void windowsVisible() {
        for (View root : Ui.windows()) {
            try {
                Object viewRoot = root.getViewRootImpl();
                // dispatchAppVisibility is not public API, so it is looked up and invoked by
                // reflection on each window's view root. Any lookup failure fails the test.
                viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Lets the views act on their new visibility before the caller waits on them.
        Ui.idle();
    }

    /** Signs in and starts the app on its home screen. */
    void home() {
        signedIn("13800000001", "小林");
        start("暂不开启");
        Ui.click("暂不开启");
    }

    /** The activity the given screen started last, built and shown. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent the screen started; that activity is not
        // launched on its own, so it is built and set up here from the same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    FinanceMarketActivity quoteList() {
        home();
        Ui.click("期货行情");
        FinanceMarketActivity list = next(FinanceMarketActivity.class);
        Ui.waitFor("the quotes", () -> list.quotes != null);
        return list;
    }

    FinanceCandleActivity candlePage(String market) {
        FinanceMarketActivity list = quoteList();
        Ui.click(market);
        return started(list, FinanceCandleActivity.class);
    }

    static List<String> marketsShown(FinanceMarketActivity list) {
        List<String> ids = new ArrayList<>();
        // The keys of rowViews are indexes into QuoteUtils.markets, mapped to each market's
        // roomId. Order checks compare the key set's iteration order.
        for (Object index : list.rowViews.keySet()) ids.add(QuoteUtils.markets[(Integer) index].roomId);
        return ids;
    }

    /** Whether the shown rows follow their change percent, rising (1) or falling (-1). */
    static boolean sorted(FinanceMarketActivity list, int direction) {
        List<String> shown = marketsShown(list);
        for (int i = 1; i < shown.size(); i++)
            if (Double.compare(percent(list, shown.get(i)), percent(list, shown.get(i - 1))) * direction < 0) return false;
        return true;
    }

    static double percent(FinanceMarketActivity list, String id) {
        // optDouble yields NaN when the quote has no changePercent.
        return QuoteUtils.findItemById(id, list.quotes).optDouble("changePercent");
    }

    @Test public void quoteListShowsTenMarketsFiltersSortsRefreshesAndOpensOne() {
        FinanceMarketActivity list = quoteList();
        assertEquals(List.of("gold", "btc", "nq", "hsi", "oil", "dax", "dow", "sp500", "nikkei", "a50"), marketsShown(list));
        backend.market.setPrice("gold", 2345.67);
        // tickerLoads counts ticker fetches, so two quick refresh taps are shown to cause just one
        // extra load.
        int loads = backend.market.tickerLoads();
        View refresh = Ui.find("刷新报价");
        refresh.performClick();
        refresh.performClick();
        // The new price shows with a thousands separator and two decimals.
        Ui.waitForText("2,345.67");
        assertEquals(loads + 1, backend.market.tickerLoads());

        Ui.click("股指");
        // The 股指 filter keeps the seven index markets, in the same order as the full list.
        assertEquals(List.of("nq", "hsi", "dax", "dow", "sp500", "nikkei", "a50"), marketsShown(list));
        Ui.click("涨跌幅 ↕");
        // The first tap on the change-percent header sorts falling and turns its label to ▾; a
        // second tap sorts rising.
        assertTrue(sorted(list, -1));
        Ui.click("涨跌幅 ▾");
        assertTrue(sorted(list, 1));

        Ui.click("ⓘ 数据仅供参考");
        assertTrue(Ui.showsText("行情约每10秒刷新"));
        Ui.click("关闭");
        Ui.click("纳指");
        Intent open = shadowOf(list).getNextStartedActivity();
        // Opening a market passes its id as "symbol" and its quote as JSON text in "quote".
        assertEquals("nq", open.getStringExtra("symbol"));
        assertTrue(open.getStringExtra("quote").contains("\"id\":\"nq\""));
    }

    /** Draws the chart as a frame would, then taps the middle of its plot. */
    static void tapChart(KLineChartView chart) {
        // Drawing first lays out the plot, so the tap at half width and a quarter of the height
        // lands on candles.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and position, so the chart sees a tap with no movement.
            MotionEvent e = MotionEvent.obtain(t, t, action, chart.getWidth() / 2f, chart.getHeight() / 4f, 0);
            chart.dispatchTouchEvent(e);
            e.recycle();
        }
        Ui.idle();
    }

    @Test public void candlePageShowsTheQuoteCandlesByIntervalIndicatorsAndItsSource() {
        FinanceCandleActivity page = candlePage("纳指");
        Ui.waitFor("the candles", () -> !page.candles.isEmpty());
        assertTrue(Ui.showsText("今开  ") && Ui.showsText("昨收  "));
        assertTrue(page.priceView.getText().toString().matches("[0-9,]+\\.\\d\\d"));
        Ui.click("日线");
        // Daily candles lie 86,400,000 ms, one day, apart.
        Ui.waitFor("daily candles", () -> page.candles.size() > 1
                && ((Candle) page.candles.get(1)).time - ((Candle) page.candles.get(0)).time == 86_400_000L);

        Ui.click("MA");
        Ui.click("KDJ");
        Ui.click("VOL");
        assertEquals("MA", page.chartView.mainIndicator);
        assertEquals("KDJ", page.chartView.subIndicator);
        // A single VOL tap turns the volume pane off.
        assertFalse(page.chartView.showVolume);
        Ui.click("展开图表");
        assertEquals(View.GONE, page.chartContainer.getVisibility());
        Ui.click("退出展开");

        tapChart(page.chartView);
        // After the tap, the note names the touched candle's open, high, low and close.
        assertTrue(page.noteView.getText().toString().matches(".*开 .*高 .*低 .*收 .*"));

        Ui.click("查看来源 ↗");
        assertEquals("https://biquote.io/markets/", shadowOf(page).getNextStartedActivity().getDataString());
        // With checkActivities on, an intent resolves only to declared activities, so the second
        // tap finds no browser and a toast is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.click("查看来源 ↗");
        assertEquals("暂无可用浏览器", ShadowToast.getTextOfLatestToast());
    }

    boolean favourite(String key) throws Exception {
        JSONObject entry = TradeTest.call(backend, "GET", "/chat/account-state", null).getJSONObject("entries").optJSONObject(key);
        // A key counts as favourite only when its entry exists and its value is true.
        return entry != null && entry.optBoolean("value");
    }

    @Test public void favouriteIsAddedAndRemovedOnceTheAccountIsKnown() throws Exception {
        FinanceMarketActivity list = quoteList();
        Ui.click("恒指");
        FinanceCandleActivity page;
        // The backend answers nothing while the test holds it: the tap comes before the account is known.
        synchronized (backend) {
            page = started(list, FinanceCandleActivity.class);
            Ui.click("加入自选");
            assertEquals("正在确认账号，请稍后再试", ShadowToast.getTextOfLatestToast());
        }
        // Once the lock is released, the account id arrives and favourites can be changed.
        Ui.waitFor("the account", () -> !page.favoriteStore.accountId.isEmpty());
        Ui.click("加入自选");
        // The change is synced once the store is not fetching and has no pending entries left.
        Ui.waitFor("the sync", () -> !page.favoriteStore.fetching && page.favoriteStore.pending.length() == 0);
        assertTrue(favourite("market.favorite.hsi"));
        Ui.click("移出自选");
        Ui.waitFor("the favourite removed", () -> { try { return !favourite("market.favorite.hsi"); } catch (Exception e) { throw new AssertionError(e); } });
        assertTrue(Ui.find("加入自选") != null);
    }

    @Test public void homeQuoteStripOpensTheCandlePage() {
        home();
        windowsVisible();
        // The 暂无报价 placeholder and the dashes above the 比特币 label mean no price has arrived yet.
        Ui.waitFor("the strip's prices", () -> Ui.find("暂无报价") == null && !Ui.showsText("—\n—\n比特币"));
        Ui.click("比特币");
        FinanceCandleActivity page = next(FinanceCandleActivity.class);
        assertEquals("btc", page.market.roomId);
        Ui.waitFor("the quote", () -> page.priceView.getText().toString().matches("[0-9,]+\\.\\d\\d"));
        assertTrue(Ui.showsText("比特币 BTC"));
    }

    /** The stand-in calendar's events of the day's month that fall in [from, to). */
    int events(LocalDate from, LocalDate to, LocalDate monthOf) throws Exception {
        // The month parameter is the ISO date's first seven characters, in yyyy-MM form.
        JSONArray all = TradeTest.call(backend, "GET", "/chat/calendar?month=" + monthOf.toString().substring(0, 7), null).getJSONArray("events");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            LocalDate day = java.time.Instant.ofEpochMilli(all.getJSONObject(i).getLong("startsAt")).atZone(BEIJING).toLocalDate();
            // The range is half-open: from is included, to is not.
            if (!day.isBefore(from) && day.isBefore(to)) n++;
        }
        return n;
    }

    static int eventCards() {
        int n = 0;
        // Each event card has a line starting with "前值 ", so counting those text views counts the
        // cards.
        for (View v : Ui.shown()) if (v instanceof android.widget.TextView t && t.getText().toString().startsWith("前值 ")) n++;
        return n;
    }

    @Test public void calendarShowsTheDayTheWeekAndAPickedDatesMonth() throws Exception {
        home();
        Ui.click("财经日历");
        next(LiveDemoActivity.class);
        windowsVisible();
        Ui.waitForText("来源 期聊财经日历");
        // getValue runs from 1 for Monday to 7 for Sunday, so for a Wednesday (3), subtracting 2
        // days gives that week's Monday.
        LocalDate today = LocalDate.now(BEIJING), monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        int todays = events(today, today.plusDays(1), today);
        // The calendar first lists today's events.
        Ui.waitFor("today's events", () -> eventCards() == todays);
        Ui.click("本周");
        int weeks = events(monday, monday.plusDays(7), today);
        Ui.waitFor("the week's events", () -> eventCards() == weeks);

        // Six days ahead may fall in the next month; events then fetches that month, because
        // monthOf is the picked day.
        LocalDate picked = today.plusDays(6);
        Ui.click("选择日期");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, hence the minus one.
        picker.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header shows the picked day as month 月 day 日 followed by its weekday.
        Ui.waitForText(picked.getMonthValue() + "月" + picked.getDayOfMonth() + "日 周");
        int expected = events(picked, picked.plusDays(1), picked);
        Ui.waitFor("the picked day's events", () -> eventCards() == expected);
    }
}
