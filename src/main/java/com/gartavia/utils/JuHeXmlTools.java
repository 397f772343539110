package com.gartavia.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class JuHeXmlTools {

	/**
	 * 读取 assets/file 中元素 key 的文本，没有时返回空串
	 */
	public static String readXmlMsg(Context context, String file, String key) {
		InputStream in = null;
		try {
			in = context.getAssets().open(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && key.equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
			Log.d("kxd", "readXmlMsg: " + key + " not in " + file);
		} catch (Exception e) {
			Log.d("kxd", "readXmlMsg " + file + " failed: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
