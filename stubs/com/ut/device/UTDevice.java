/*
 * Stand-in, not the real library: Alibaba's UTDID SDK (com.ut.device), which Maven Central does not serve.
 * getUtdid derives a stable id for this device from its Android id and build fields, in the UTDID's
 * 24-character Base64 form.
 */
package com.ut.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class UTDevice {
	public static String getUtdid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = "utdid|" + androidId + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(Arrays.copyOf(digest, 18), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
