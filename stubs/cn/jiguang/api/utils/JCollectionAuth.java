// Stand-in for the Jiguang SDK's JCollectionAuth (the SDK is not served by any registry): keeps the
// consent flag the app sets.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        context.getApplicationContext().getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }
}
