/*
 * Reads a session's cached chat messages and hands them to the activity's UI handler. run parses
 * the stored JSON for the session and posts a CacheApplyTask with the parsed list. It then posts a
 * DownloadTask carrying the session's saved draft, which is read before posting. Both go through
 * one handler, so the cached list is applied before the download step runs.
 */
package app.chat;

import android.os.Handler;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import render.CacheApplyTask;

/**
 * 缓存加载任务
 */
public final class CacheLoadTask implements Runnable
{
	public final boolean fromCache;
	public final NativeChatActivity activity;
	public final RenderTimingSampler logger;
	public final String chatId;
	public final String sessionId;
	public final long timestamp;
	public final int count;

	public CacheLoadTask(NativeChatActivity chatActivity, RenderTimingSampler renderTimingSampler, boolean fromCache, String chatId, String sessionId, int count, long timestamp)
	{
		activity = chatActivity;
		logger = renderTimingSampler;
		this.fromCache = fromCache;
		this.chatId = chatId;
		this.sessionId = sessionId;
		this.count = count;
		this.timestamp = timestamp;
	}

	@Override
	public final void run()
	{
		NativeChatActivity activity = this.activity;
		Handler handler = activity.uiHandler;
		// The interrupt check happens once, before any reading, and an interrupted thread posts
		// neither task.
		if (!Thread.currentThread().isInterrupted())
		{
			// 日志计时.logOnce("cache_started")
			RenderTimingSampler renderTimingSampler = this.logger;
			renderTimingSampler.logOnce("cache_started");
			// With fromCache false this empty JSON array is parsed instead, so CacheApplyTask
			// still receives a list, just an empty one.
			String cached = "[]";
			if (fromCache)
				// 读取缓存("chat:" + 会话标识)
				cached = activity.syncWorker.getString(chatId, "chat:" + sessionId);
			// 解析消息
			ArrayList messages = ChatUtils.parsePendingMessages(cached);
			// 日志计时.logOnce("cache_parsed")
			renderTimingSampler.logOnce("cache_parsed");
			handler.post(new CacheApplyTask(activity, chatId, count, messages, timestamp, sessionId));
			handler.post(new DownloadTask(activity, chatId, count, sessionId, activity.syncWorker.getString(chatId, "draft:" + sessionId), 1));
		}
	}
}
