package com.elsavia.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetCachedIds() throws Exception {
		for (String name : new String[] {"deviceId", "androidId"}) {
			Field field = DeviceInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void imeiOnlyWithPhoneStatePermission() {
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		phone.setDeviceId("863254010011223");
		phone.setReadPhoneStatePermission(false);
		assertNull(DeviceInfo.getDeviceId2(app));
		phone.setReadPhoneStatePermission(true);
		assertEquals("863254010011223", DeviceInfo.getDeviceId2(app));
	}

	@Test
	public void androidIdAndOaidKeptInPrefs() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", DeviceInfo.getAndroidId(app));
		String oaid = DeviceInfo.getOaid(app);
		assertEquals(oaid, PrefsHelper.getPrefs(app).getString("c0305229de32", null));
		// the OAID library would now derive another id; the kept one is still handed out
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1c2d3e4f5a6b7c8d");
		assertEquals(oaid, DeviceInfo.getOaid(app));
	}

	@Test
	public void memoryCpuAndUserAgentOfThisDevice() throws Exception {
		long kb = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (line.startsWith("MemTotal:"))
				kb = Long.parseLong(line.replaceAll("\\D", ""));
		assertEquals(kb, DeviceInfo.getMemTotal());
		// no getprop on this host: the ABI comes from the JVM's architecture
		String arch = System.getProperty("os.arch").toLowerCase();
		assertEquals(arch.contains("i686") ? "x86" : arch, DeviceInfo.getCpuAbi());
		String ua = "Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 Mobile Safari/537.36";
		ShadowWebSettings.setDefaultUserAgent(ua);
		assertEquals(ua, DeviceInfo.getUserAgent(app));
	}
}
