// Stand-in for the Jiguang SDK's JCollectionAuth (the SDK is not served by any registry): the
// consent flag the app sets goes nowhere.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
    }
}
