/*
 * Stand-in for the Android support library's android.support.v4.app.ActivityCompat
 * (not served by any reachable repository). It hands on to the platform's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
