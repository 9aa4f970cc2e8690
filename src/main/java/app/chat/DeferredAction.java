package app.chat;

/**
 * 延迟操作
 */
public final class DeferredAction implements Runnable
{
	public final int type;
	public final CheckinView checkinView;

	public DeferredAction(CheckinView checkinView, int type)
	{
		this.type = type;
		this.checkinView = checkinView;
	}

	@Override
	public final void run()
	{
		// Types 0 and 2 both run requestStatus. Type 1 and any type above 3 open "checkin",
		// and type 3 opens "rules".
		switch (type)
		{
		case 0:
			checkinView.requestStatus();
			break;

		// 打开（"签到"）
		case 1:
			checkinView.open("checkin");
			break;

		case 2:
			checkinView.requestStatus();
			break;

		// 打开（"规则"）
		case 3:
			checkinView.open("rules");
			break;

		// 打开（"签到"）
		default:
			checkinView.open("checkin");
		}
	}
}
