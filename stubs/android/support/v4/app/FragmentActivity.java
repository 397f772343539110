/*
 * Stand-in for the Android support library's android.support.v4.app.FragmentActivity
 * (not served by any reachable repository). It hands on to the platform: the activity is
 * android.app.Activity, and its android.app.FragmentManager holds the screens' Fragments.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
