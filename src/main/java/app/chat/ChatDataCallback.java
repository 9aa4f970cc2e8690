/*
 * Applies JSON responses for a TradePanel's data requests to the panel and its game view, with
 * kind choosing which response this is: points config and chip prices, general data, leverage and
 * minimum amount, account amounts, positions, orders, or (default) the order snapshot kept in
 * owner.orderStore. Every branch first checks its request number against the panel's current
 * counter, so a response that arrives after a newer request is dropped. Most branches compare the
 * new data with what the panel holds, write it back, and call restoreFocus only when something
 * shown may have changed, which depends on focusMode.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles the trade data responses of a TradePanel; a response whose request number is no longer current is ignored.
public final class ChatDataCallback implements JsonCallback {
    /**
     * Kinds 0-5 compare requestSeq with owner.requestGeneration. The default kind compares it with
     * owner.ordersRequestSeq.
     */
    public final int kind, requestSeq;
    public final TradePanel owner;
    public ChatDataCallback(TradePanel owner, int requestSeq, int kind) { this.kind = kind; this.owner = owner; this.requestSeq = requestSeq; }
    @Override public void onResult(JSONObject result, Exception e) {
        switch (kind) {
        case 0: {
        TradePanel p=owner;int q=requestSeq;
        // Stale or failed responses are ignored. A null result still reaches the fundSource check
        // below, using the pointsConfig already stored.
        if (q != p.requestGeneration || e != null) break;
        TradeGameView g = p.gameHost;
        if(result != null){
        // The raw result is stored first so the pooledFunding check below reads the new config.
        g.pointsConfig=result;
        JSONArray v=result.optJSONArray("lotPricesCents");
        int[]parsed=null;
        // five strictly increasing whole-yuan prices, otherwise the defaults are used
        if(v!=null&&v.length()==5){
          parsed=new int[5];
          // last starts at 0, so the first price must be positive.
          long last=0;
          for(int i=0;i<5;i++){
            long value=v.optLong(i);
            // Example: [100,500,1000,5000,10000] cents passes and yields chips 1,5,10,50,100; a
            // single 150 fails the whole-yuan test and discards all five.
            if(value<=last||value%100!=0||value/100>999999999L){parsed=null;break;}
            parsed[i]=(int)(value/100);
            last=value;
          }
        }
        g.hasMinTotal=parsed!=null;
        // The value of the chip selected before the swap is read so the same amount stays
        // selected; if no new chip equals it, selectedChip keeps its old index.
        int previous=g.chipValues[g.selectedChip];
        g.chipValues=parsed!=null?parsed:TradeGameView.DEFAULT_CHIPS;
        int next=0;
        while(next<g.chipValues.length){if(g.chipValues[next]==previous)g.selectedChip=next;next++;}
        // Caps betCount so betCount times the chip value stays within 999999999; with a chip of
        // 100 the cap is 9999999.
        g.betCount=Math.min(g.betCount,999999999/g.chipValues[g.selectedChip]);
        }
        // Without a config, or when pooledFunding is false or absent, fundSource is forced to 1;
        // otherwise it is left unchanged.
        if(g.pointsConfig==null||!g.pointsConfig.optBoolean("pooledFunding"))g.fundSource=1;
        if(g.countLabel != null){g.refreshView();}
        break;
        }
        case 1: {
        TradePanel p=owner;int q=requestSeq;
        if(q == p.requestGeneration && e == null && result != null){p.updateData(result);}
        break;
        }
        case 2: {
        TradePanel p=owner;int q=requestSeq;
        if(q != p.requestGeneration || e != null || result == null) break;
        JSONArray v=result.optJSONArray("leverage"); long minimumCents=result.optLong("minimumCents",0); TradeGameView g=p.gameHost;
        // maxTotal follows any positive minimumCents even when the leverage list below is
        // rejected.
        if(g!=null&&minimumCents>=1&&g.maxTotal!=minimumCents){g.maxTotal=minimumCents;if(g.countLabel != null){g.refreshView();}}
        // Leverage needs exactly three values with 1 <= first < second < third, such as [1,5,10];
        // anything else keeps the old options.
        if(minimumCents<1||v==null||v.length()!=3) break; int[]parsed={v.optInt(0),v.optInt(1),v.optInt(2)}; if(parsed[0]<1||parsed[0]>=parsed[1]||parsed[1]>=parsed[2])break;
        // Nothing is redrawn when both the limit and the options are unchanged; if no option
        // passes the ValueMatcher test, leverage falls back to the first, smallest option.
        if(p.defaultLimit==minimumCents&&Arrays.equals(p.leverageOptions,parsed))break; p.defaultLimit=minimumCents; p.leverageOptions=parsed; if(Arrays.stream(p.leverageOptions).noneMatch(new ValueMatcher(p, 1))) p.leverage=p.leverageOptions[0]; p.restoreFocus();
        break;
        }
        case 3: {
        TradePanel p=owner;int q=requestSeq;
        if(q != p.requestGeneration || e != null || result == null) break;
        FundPanel ui=p.fundPanel;
        // qrChanged is true when either the payout QR flag or the withdrawal block flag differs
        // from what the fund panel had.
        boolean oldQr=ui.withdrawEnabled,newQr=result.optBoolean("payoutQr");boolean oldBan=ui.withdrawBanned,newBan=result.optBoolean("withdrawalBlocked");
        boolean qrChanged=oldQr!=newQr||oldBan!=newBan;ui.withdrawEnabled=newQr;ui.withdrawBanned=newBan;
        boolean changed = p.animate != result.optBoolean("simulated", true); p.animate = result.optBoolean("simulated", true);
        // available defaults to -1 when the key is missing, while the other amounts default to 0.
        long a = result.optLong("available", -1), h=result.optLong("held", 0), u = result.optLong("gameHeld", 0), b=result.optLong("margin", 0), ep=result.optLong("entrustHeld", 0);
        TradeGameView g=p.gameHost;
        if(g!=null)g.unlimitedMarker=a;
        // Records and performance are compared by their JSON text, with a null array becoming
        // "null", so equal content in a different order still counts as changed.
        JSONArray records = result.optJSONArray("records"); JSONObject newPerformance=result.optJSONObject("performance");int recordsChanged = String.valueOf(p.historyList).equals(String.valueOf(records)) && String.valueOf(p.accountSummary).equals(String.valueOf(newPerformance)) ? 0 : 1;p.historyList = records;p.accountSummary=newPerformance;
        // If none of the five amounts changed, restoreFocus runs only in focusMode 1 when records,
        // the simulated flag or the QR flags changed, or in focusMode 0 when the simulated flag
        // changed; any amount change stores all five and always refreshes.
        if (p.availableBalance == a && p.floatingProfit == h && p.lastRefreshMillis == u && p.lastBonusMillis == b && p.entrustMargin == ep) { if (p.focusMode==1&&(recordsChanged != 0||changed||qrChanged) || p.focusMode==0&&changed) p.restoreFocus(); } else { p.availableBalance = a; p.floatingProfit = h; p.lastRefreshMillis = u; p.lastBonusMillis = b; p.entrustMargin=ep; p.restoreFocus(); }
        break;
        }
        case 4: {
        TradePanel p=owner;int q=requestSeq;
        if (q != p.requestGeneration || e != null || result == null) break;
        JSONArray nv = result.optJSONArray("positions");
        // Positions are compared by JSON text; identical text skips both the alerts and the
        // refresh.
        if (!String.valueOf(p.positions).equals(String.valueOf(nv))) {
          // The open order count is taken before positions are replaced, so the check at the end
          // can tell whether the replacement changed it.
          int c = p.countOpenOrders();
          // alert on positions closed by stop-loss or take-profit
          if (p.active && p.prefs.getBoolean("alert_risk", true)) {
            p.alertOnStatusChange(p.positions, nv, "closeReason", "stop", "\u6B62\u635F\u5DF2\u5E73\u4ED3");
            p.alertOnStatusChange(p.positions, nv, "closeReason", "profit", "\u6B62\u76C8\u5DF2\u5E73\u4ED3");
          }
          p.positions = nv;
          // focusMode 1 always refreshes; focusMode 0 refreshes only when marketType is non-zero
          // or the open order count changed.
          if (p.focusMode == 1 || p.focusMode == 0 && (p.marketType != 0 || c != p.countOpenOrders())) p.restoreFocus();
        }
        break;
        }
        case 5: {
        TradePanel p=owner;int q=requestSeq;
        if(q != p.requestGeneration || e != null || result == null) break;
        JSONArray v = result.optJSONArray("orders");
        if (!String.valueOf(p.orders).equals(String.valueOf(v))) {
          // alert on orders that have been filled
          if (p.active && p.prefs.getBoolean("alert_fill", true)) {
            p.alertOnStatusChange(p.orders, v, "status", "filled", "\u59D4\u6258\u5DF2\u6210\u4EA4");
          }
          p.orders = v;
          if (p.focusMode == 0) p.restoreFocus();
        }
        break;
        }
        default:
        if (requestSeq == owner.ordersRequestSeq) {
          // The load flag is cleared for every current response, including failures.
          owner.ordersLoading = false;
          if (e == null && result != null) {
            owner.dailySummary = result.optJSONObject("dailySummary"); owner.showDailySettlementBanner();
            // The full response text serves as the snapshot key: an unchanged response skips all
            // parsing and the lists keep their content.
            if (!owner.lastMessage.equals(result.toString())) {
              // announce the first game order settled since the previous snapshot
              if(owner.gameMode && owner.focusMode==0 && owner.settingsJson != null && !owner.lastMessage.isEmpty()) try {
                JSONObject lastRoot = new JSONObject(owner.lastMessage); JSONArray incoming = result.optJSONArray("history");
                if(incoming != null){HashSet<String> known = new HashSet<String>(); JSONArray oldHistory = lastRoot.optJSONArray("history");
                  // References in the previous history form the known set; the first incoming row
                  // with a non-empty unseen reference is announced and the loop stops, so at most
                  // one message per response.
                  if(oldHistory != null) for(int i = 0; i < oldHistory.length(); i++) { JSONObject row2 = oldHistory.optJSONObject(i); if(row2 != null) known.add(row2.optString("reference")); }
                  for(int i = 0; i < incoming.length(); i++) { JSONObject row2 = incoming.optJSONObject(i);
                    if(row2 != null && !row2.optString("reference").isEmpty() && !known.contains(row2.optString("reference"))) {
                      // orderAlerts defaults to true and voice to false.
                      boolean banner = owner.settingsJson.optBoolean("orderAlerts", true), voice = owner.settingsJson.optBoolean("voice", false);
                      if(banner || voice) owner.showMessage("\u6E38\u620F\u8BA2\u5355\u5DF2\u7ED3\u7B97\uFF0C\u51C0\u76C8\u4E8F " + TradePanel.formatYuan(row2.optLong("net")), banner, voice); break; } } } }
              catch(JSONException ignored) {}
              owner.lastMessage = result.toString();
              // The three orderStore lists are cleared and rebuilt in full from this response;
              // rows without a terms object are skipped.
              GameRecordsView l = owner.orderStore; ArrayList<Position> p2 = l.positions; ArrayList<PositionRecord> h = l.historyOrders; ArrayList<TradeSettings> j = l.pendingOrders; p2.clear(); h.clear(); j.clear();
              JSONArray pos = result.optJSONArray("positions"), hist = result.optJSONArray("history"), ent = result.optJSONArray("entrust");
              // Amounts arrive as integer cents and prices as millionths; stakeCents 1250 becomes
              // 12.5 and entryPriceMicros 7123450000 becomes 7123.45.
              if (pos != null) for (int i = 0; i < pos.length(); i++) { JSONObject o = pos.optJSONObject(i), t = o == null ? null : o.optJSONObject("terms"); if (t != null) p2.add(new Position(o.optString("symbol"), "up".equals(t.optString("direction")), t.optInt("points"), t.optLong("stakeCents") / 100.0, t.optLong("entryPriceMicros") / 1000000.0, t.optLong("winPriceMicros") / 1000000.0, t.optLong("grossCents") / 100.0)); }
              // History rows also carry net, settled_at and the raw row object.
              if (hist != null) for (int i = 0; i < hist.length(); i++) { JSONObject o = hist.optJSONObject(i), t = o == null ? null : o.optJSONObject("terms"); if (t != null) h.add(new PositionRecord(o.optString("symbol"), "up".equals(t.optString("direction")), t.optInt("points"), t.optLong("stakeCents") / 100.0, t.optLong("entryPriceMicros") / 1000000.0, o.optLong("net") / 100.0, o.optLong("settled_at"), o)); }
              // entrust status: 0 waiting, 2 canceled, 1 otherwise
              if (ent != null) for (int i = 0; i < ent.length(); i++) { JSONObject o = ent.optJSONObject(i), t = o == null ? null : o.optJSONObject("terms"); if (t != null) { String s0 = o.optString("status"); int st = !s0.equals("canceled") ? !s0.equals("waiting") ? 1 : 0 : 2; j.add(new TradeSettings(o.optString("reference"), o.optString("symbol"), "up".equals(t.optString("direction")), t.optInt("points"), t.optLong("stakeCents") / 100.0, t.optDouble("limitPrice"), st, t.optLong("grossCents") / 100.0)); } }
              if (owner.gameMode && owner.focusMode == 0) owner.restoreFocus();
            }
          }
        }
        break;
        }
    }
}
