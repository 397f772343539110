package com.h5games.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class H5GameApi {
	private static H5GameApi instance = null;

	private H5GameApi() {
	}

	public static H5GameApi getInstance() {
		if (null == instance) {
			instance = new H5GameApi();
		}
		return instance;
	}

	/**
	 * 读取 AndroidManifest 中 application 的 meta-data，没有时返回空串
	 */
	public String getMetadata(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// 纯数字的值会被存成数字，统一转成字符串
			if (meta != null && meta.get(name) != null) {
				return String.valueOf(meta.get(name));
			}
			Log.d("kxd", "meta-data " + name + " not found");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
