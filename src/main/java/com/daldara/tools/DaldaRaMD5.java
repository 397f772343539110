package com.daldara.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DaldaRaMD5 {
	/**
	 * 字符串的MD5值，大写十六进制
	 * @param str
	 * @return
	 */
	public static String upperCaseMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
}
