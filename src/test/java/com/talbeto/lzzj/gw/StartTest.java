package com.talbeto.lzzj.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.daldara.views.activitys.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesDefaultLoginWithServerId() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		assertTrue(host.runUntil(() -> host.top() instanceof ContainerActivity, 10000));
		assertEquals(1, host.top().getIntent().getIntExtra("FUNCTION_CODE", 0));
		Field type = H5GameActivity.class.getDeclaredField("juhe_type");
		type.setAccessible(true);
		assertTrue(((String) type.get(game)).length() > 0);
		assertTrue(ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.startsWith("onInitSuccess")));
	}

	@Test
	public void recreatedWithoutPhonePermissionStartsWithItsOwnWaitingDialog() throws Exception {
		Host host = new Host();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		ActivityController<H5GameActivity> game = Robolectric.buildActivity(H5GameActivity.class).setup();
		ProgressDialog first = game.get().mAutoLoginWaitingDlg;
		game.recreate();
		assertNotSame(first, game.get().mAutoLoginWaitingDlg);
		assertTrue(game.get().mAutoLoginWaitingDlg.isShowing());
		// the init goes on to the login without the device's IMEI
		assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.equals("do 39 login")), 10000));
		host.run(2500); // the destroyed one's login timer too
	}
}
