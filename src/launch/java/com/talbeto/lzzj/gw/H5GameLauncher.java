/*
 * The start: launches H5GameActivity under Robolectric as a device would, lets the app
 * run, and prints its log (Logcat) and the screens it opens.
 * Run: mvn -q test -Dtest=H5GameLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.talbeto.lzzj.gw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class H5GameLauncher {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Host host = new Host();
		host.launch(H5GameActivity.class, null);
		host.run(Long.getLong("run.ms", 6000));
		System.out.println("[host] open screen: " + Host.describe(host.top().getIntent(), host.top().getClass()));
	}
}
