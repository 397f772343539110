package com.daldara.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 老版本SDK保存账号时使用的AES加解密（AES/ECB/PKCS5Padding，Base64文本，
 * 密钥取字符串的MD5）
 */
public class DaldaRaAES {
	private SecretKeySpec key;

	public DaldaRaAES(String key) {
		byte[] bytes = new byte[16];
		String md5 = DaldaRaMD5.upperCaseMd5(key);
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte) Integer.parseInt(md5.substring(i * 2, i * 2 + 2), 16);
		this.key = new SecretKeySpec(bytes, "AES");
	}

	// 解密
	public String InvCipher(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
