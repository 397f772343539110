package com.talbeto.lzzj.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldara.views.activitys.ContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
