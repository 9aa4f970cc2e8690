/*
 * Reports this client's composing state for one conversation by POSTing it to the conversation's
 * composing endpoint, tagged with a per-instance tab id and a rising version. The constructor
 * starts tick, which expires stale states, subscribes once to the same endpoint and posts a
 * TaskDispatcher 1500 ms later on a main-looper handler. setState feeds activity in, and stop
 * clears that handler and sends a final idle.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONObject;

import app.capture.TaskDispatcher;

/**
 * 消息正在输入指示器
 */
public final class ComposingIndicator
{
	public boolean stopped;
	public long lastTypingTime;
	public long lastComposeTime;
	public long version;
	public final ApiClient connection;
	public final String conversationId;
	public final ChatStateCondition enabledSupplier;
	public final NativeChatConsumer sink;
	public boolean subscribed;
	public String state = "idle";
	public final String tabId = UUID.randomUUID().toString();
	public final Handler handler = new Handler(Looper.getMainLooper());

	public ComposingIndicator(ApiClient apiClient, String conversationId, ChatStateCondition enabledSupplier, NativeChatConsumer sink)
	{
		connection = apiClient;
		this.conversationId = conversationId;
		this.enabledSupplier = enabledSupplier;
		this.sink = sink;
		tick();
	}

	public final void setState(String state)
	{
		if (stopped)
			return;
		// The time is stamped even when the send below is skipped, so tick does not expire a state
		// the user is still producing.
		lastTypingTime = SystemClock.elapsedRealtime();
		// Repeats of the current state are throttled: after a send at 0 ms, setState("typing") at
		// 1000 ms sends nothing, but at 3000 ms it resends.
		if (this.state.equals(state) && lastTypingTime - lastComposeTime <= 2500L)
			return;
		this.state = state;
		sendComposing();
	}

	public final void stop()
	{
		if (stopped)
			return;
		stopped = true;
		handler.removeCallbacksAndMessages(null);
		if (state.equals("idle"))
			return;
		state = "idle";
		sendComposing();
	}

	public final void sendComposing()
	{
		String path = "/chat/conversations/";
		lastComposeTime = SystemClock.elapsedRealtime();
		// 接口 = "/chat/conversations/" + 会话标识 + "/composing"
		path = ChatUtils.concat(new StringBuilder(path), conversationId, "/composing");
		// 版本
		version = version + 1L;
		// Each send bumps version first, so the first POST carries 1 and later ones count up.
		JSONObject jsonObject = ApiClient.jsonOf(new Object[] {
			"tab", tabId, "version", version, "kind", state
		});
		EmptyResultCallback emptyResultCallback = new EmptyResultCallback(1);
		connection.post("POST", path, jsonObject, emptyResultCallback);
	}

	public final void tick()
	{
		String path = "/chat/conversations/";
		if (stopped)
			return;

		if (!enabledSupplier.getAsBoolean())
		{
			stop();
			return;
		}

		// Typing with no setState for over 4000 ms is reported as idle. Recording is instead
		// resent whenever more than 2500 ms have passed since the last POST.
		long now = SystemClock.elapsedRealtime();
		// 如果类型 = "输入" && 现在 - 上次输入时间 > 4000
		if (state.equals("typing") && now - lastTypingTime > 4000L)
		{
			state = "idle";
			sendComposing();// 发送编辑状态
		}
		// 如果类型 = "录音" && 现在 - 上次编辑时间 > 2500
		else if (state.equals("recording") && now - lastComposeTime > 2500L)
			sendComposing();// 发送编辑状态

		// 如果 非 订阅
		if (!subscribed)
		{
			// The flag is set before the GET so the subscription request is made only once per
			// instance.
			subscribed = true;
			// 接口 = "/chat/conversations/" + 会话标识 + "/composing"
			path = ChatUtils.concat(new StringBuilder(path), conversationId, "/composing");
			// 订阅响应处理器
			ResponseHandler responseHandler = new ResponseHandler(4, this);
			// 获取（接口, 响应处理器）
			connection.get(path, responseHandler);
		}

		// 任务分派器
		TaskDispatcher taskDispatcher = new TaskDispatcher(14, this);
		// 发送（任务分派器, 毫秒间隔 = 1500）
		handler.postDelayed(taskDispatcher, 1500L);
	}
}
