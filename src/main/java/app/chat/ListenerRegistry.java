package app.chat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 订阅者注册表
 */
public final class ListenerRegistry
{
	public androidx.activity.u_2 callback;
	public final int type;
	public final androidx.activity.m_2 owner;
	public final CopyOnWriteArrayList listeners;

	public ListenerRegistry(androidx.activity.m_2 owner, int type)
	{
		this.type = type;
		this.owner = owner;
		// The copy-on-write list lets listeners be iterated while others are added or removed.
		listeners = new CopyOnWriteArrayList<>();
	}
}
