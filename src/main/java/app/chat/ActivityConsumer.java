/*
 * Adapts a two-argument callback onto one of two activities, chosen by kind: kind 0 casts the host
 * to FinanceMarketActivity and binds a row from an Integer position and a QuadTextHolder, while
 * any other kind casts it to NativeChatActivity and passes a String key and a Consumer callback to
 * reauthenticate.
 */
package app.chat;

import android.app.Activity;

import cn.cyvenor.qingchat.FinanceMarketActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ActivityConsumer
implements BiConsumer
{
    public final Activity activity;
    public final int kind;

    public ActivityConsumer(Activity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object first, Object second)
    {
        int type = kind;
        Activity host = activity;
        switch (type)
        {
        case 0: 
            int position = (Integer)first;
            QuadTextHolder holder = (QuadTextHolder)second;
            ((FinanceMarketActivity)host).bindRow(position, holder);
            break;
        // Every kind other than 0 lands here, so the host must be a NativeChatActivity or the cast
        // throws ClassCastException.
        default: 
            NativeChatActivity nativeChatActivity = (NativeChatActivity)host;
            String key = (String)first;
            Consumer callback = (Consumer)second;
            nativeChatActivity.reauthenticate(key, callback);
            break;
        }
    }
}
