/*
 * Stand-in for the Android support library's android.support.v4.app.Fragment
 * (not served by any reachable repository). It hands on to the platform's
 * android.app.Fragment, which does the work (views, activity, results).
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
