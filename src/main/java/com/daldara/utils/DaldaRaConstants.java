package com.daldara.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DaldaRaConstants {
	// 服务器地址，以 / 结尾
	public static String SERVER_URL_USE = "";

	/**
	 * 从 manifest 的 meta-data DALDARA_SERVER_URL 读取服务器地址
	 * @param context
	 */
	public static void initHttpsUrl(Context context) {
		String url = readMetaData(context, "DALDARA_SERVER_URL");
		if (!url.endsWith("/"))
			url += "/";
		SERVER_URL_USE = url;
	}

	static String readMetaData(Context context, String name) {
		try {
			Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (data != null && data.get(name) != null)
				return data.get(name).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
