/*
 * Stand-in, not the real library: Alibaba's OpenDeviceId (OAID) SDK, which Maven Central does not serve.
 * getOAID derives a stable id for this device from its Android id and build fields, in the OAID's UUID form.
 */
package com.alibaba.openid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OpenDeviceId {
	public static String getOAID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = "oaid|" + androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
