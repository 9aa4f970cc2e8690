/*
 * Receives JSON results for two kinds of request, chosen by constructor: a conversation list for
 * the chat activity, or a month of economic calendar events for the calendar view. Both paths
 * ignore a response whose token no longer matches the target's current one, so only the newest
 * request updates the screen. The list path merges, renders and hands a JSON snapshot to the I/O
 * executor. The calendar path flattens events into string rows, sets status text and rebuilds the
 * view.
 */
package app.chat;

import android.view.KeyEvent;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResultCallback2 implements JsonCallback {
  // 0：会话列表结果；其他：财经日历结果
  public final int mode;
  /**
   * Both targets fit KeyEvent.Callback, and onResult casts back by mode, so mode and target type
   * must stay paired as the constructors set them.
   */
  public final KeyEvent.Callback target;
  public final String key;
  public final long requestId;

  public ResultCallback2(NativeChatActivity activity, String userId, long requestToken) {
    mode = 0;
    target = activity;
    key = userId;
    requestId = requestToken;
  }

  public ResultCallback2(EconomicCalendarView view, long token, String month) {
    mode = 1;
    target = view;
    requestId = token;
    key = month;
  }

  @Override
  public final void onResult(JSONObject payload, Exception error) {
    switch (mode) {
      case 0: {
        NativeChatActivity activity = (NativeChatActivity) target;
        String userId = key;
        long requestToken = requestId;
        // An error, a different signed-in user, a newer request id or a payload without
        // conversations all leave the list unchanged.
        if (error != null || !userId.equals(activity.currentUserId()) || requestToken != activity.conversationsRequestId || !payload.has("conversations"))
          return;
        activity.updateServiceRole(payload);
        activity.conversations = activity.mergePendingConversations(NativeChatActivity.toObjectList(payload.optJSONArray("conversations")));
        activity.actionCount++;
        activity.renderConversationList();
        String snapshot = new JSONArray(activity.conversations).toString();
        activity.ioExecutor.execute(new ChatTask(activity, 4, userId, snapshot));
        break;
      }
      default: {
        EconomicCalendarView view = (EconomicCalendarView) target;
        Runnable retry = view.pendingTask;
        long token = requestId;
        String month = key;
        ZoneId zoneId = EconomicCalendarView.SHANGHAI_ZONE;
        // A result that arrives after detach, or from an older request, is ignored and leaves
        // loading and the retry timer untouched.
        if (!view.attached || token != view.requestId)
          return;
        view.loading = false;
        view.requestedMonth = "";
        view.lastMonth = month;
        // On error the rows are emptied, but the month is still recorded and the content is
        // rebuilt.
        if (error != null) {
          view.errorMessage = "财经日历暂时无法获取，请点击重试";
          view.events = new String[0][];
        } else {
          view.errorMessage = "";
          view.paused = payload.optBoolean("stale") || payload.optBoolean("partial");
          JSONArray source = payload.optJSONArray("events");
          ArrayList<String[]> next = new ArrayList<>();
          if (source != null) {
            for (int index = 0; index < source.length(); index++) {
              JSONObject item = source.optJSONObject(index);
              if (item == null)
                continue;
              Instant instant = Instant.ofEpochMilli(item.optLong("startsAt"));
              ZonedDateTime value = instant.atZone(zoneId);
              // Each row holds 15 strings in fixed positions: id, HH:mm time, country, title, star
              // or empty, original title, date, kind, source URL, previous, forecast, actual,
              // revised, impact and a published label. Times use the Shanghai zone, e.g. startsAt
              // 0 gives 08:00 on 1970-01-01.
              next.add(new String[] { item.optString("id"), value.format(DateTimeFormatter.ofPattern("HH:mm")), item.optString("country"), item.optString("title"), item.has("star") ? String.valueOf(item.optInt("star")) : "", item.optString("originalTitle"), value.toLocalDate().toString(), item.optString("kind"), item.optString("sourceUrl"), EconomicCalendarView.valueOrDash("previous", item), EconomicCalendarView.valueOrDash("forecast", item), EconomicCalendarView.valueOrDash("actual", item), EconomicCalendarView.valueOrDash("revised", item), EconomicCalendarView.valueOrDash("impact", item), item.optBoolean("published") ? "已公布" : "待公布" });
            }
          }
          view.events = next.toArray(new String[0][]);
          JSONObject source2 = payload.optJSONObject("source");
          view.sourceName = (source2 != null) ? source2.optString("name", "财经日历") : "财经日历";
          view.footerNote = (source2 != null) ? source2.optString("coverage", "按北京时间显示数据源提供的日程") : "按北京时间显示数据源提供的日程";
          StringBuilder status = new StringBuilder();
          // partial takes precedence over stale in the status prefix, and the MM-dd HH:mm update
          // time follows either way.
          if (payload.optBoolean("partial"))
            status.append("部分来源暂不可用 · ");
          else if (payload.optBoolean("stale"))
            status.append("缓存数据，暂未更新 · ");
          view.sourceState = status.append(Instant.ofEpochMilli(payload.optLong("updatedAt")).atZone(zoneId).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))).append(" 更新").toString();
          JSONObject release = payload.optJSONObject("latestRelease");
          if (release != null) {
            Instant instant = Instant.ofEpochMilli(release.optLong("startsAt"));
            ZonedDateTime speech = instant.atZone(zoneId);
            speech.toLocalDate();
          }
          if (release != null) {
            "speech".equals(release.optString("kind"));
          }
          JSONObject nextEvent = payload.optJSONObject("nextEvent");
          if (nextEvent != null) {
            Instant instant = Instant.ofEpochMilli(nextEvent.optLong("startsAt"));
            ZonedDateTime value = instant.atZone(zoneId);
            value.toLocalDate().toString();
          }
        }
        view.buildContent();
        // The queued refresh is removed before a new one is posted, so at most one stays pending.
        // It is scheduled 120 seconds ahead only while the window is visible (0 is View.VISIBLE).
        view.removeCallbacks(retry);
        if (view.getWindowVisibility() == 0)
          view.postDelayed(retry, 120000L);
      }
    }
  }
}
