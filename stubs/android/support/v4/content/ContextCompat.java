/*
 * Stand-in for the Android support library's android.support.v4.content.ContextCompat
 * (not served by any reachable repository). It hands on to the platform's Context.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
