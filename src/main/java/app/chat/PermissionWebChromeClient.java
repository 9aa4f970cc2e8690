/*
 * WebChromeClient that refuses every geolocation prompt and every web permission request.
 */
package app.chat;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/**
 * 权限 WebChrome 客户端
 */
public final class PermissionWebChromeClient extends WebChromeClient
{
	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		// The denial is not retained, so the page's next geolocation request arrives here and is
		// refused again.
		callback.invoke(origin, false, false);
	}

	@Override
	public final void onPermissionRequest(PermissionRequest request)
	{
		request.deny();
	}
}
