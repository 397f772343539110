package com.elsavia.tagent;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsavia.tool.DeviceInfo;
import com.elsavia.tool.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

final class Utils {

    /** gzip压缩(zip=1) */
    static byte[] compress(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) { // 内存流不会出现
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** qid后缀: 本机UTDID校验和的前8位, 区分同一时刻不同设备的请求 */
    static String getQidSuffix(Context context) {
        return checksum(DeviceInfo.getUtdid(context)).substring(0, 8);
    }

    /** 校验和: MD5的16进制小写串 */
    static String checksum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 上传成功: 记下本次上传时间 */
    static void onUploaded(Context context) {
        SharedPreferences prefs = PrefsHelper.getPrefs(context);
        if (prefs != null)
            prefs.edit().putLong("upload_time", System.currentTimeMillis()).apply();
    }
}
