package com.elsavia.tagent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elsavia.tool.DeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  日志行携带的设备字段, 每个输出为"键=值\t", 日志内容接在最后.
 */
final class Params {

    static final String SDK_VERSION = "1.0";
    static Context context; //程序上下文, 同Uploader.context由调用方设置
    private static final Map<String, String> hardware = new ConcurrentHashMap<String, String>(); //cpu与tmem读一次即可

    static String get(String key) {
        String value = hardware.get(key);
        if (value == null) {
            value = read(key);
            if (value == null)
                value = "";
            if (key.equals("cpu") || key.equals("tmem"))
                hardware.put(key, value);
        }
        return key + "=" + value.replaceAll("[\\t\\r\\n]", " ") + "\t";
    }

    private static String read(String key) {
        switch (key) {
            case "app_id": //应用ID即包名
            case "prd_pkg":
                return context.getPackageName();
            case "app_name":
                return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            case "app_ch": //安装来源(应用商店)包名
                return context.getPackageManager().getInstallerPackageName(context.getPackageName());
            case "prd_ver":
                try {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return "";
                }
            case "tsdk":
                return String.valueOf(context.getApplicationInfo().targetSdkVersion);
            case "imei":
                return DeviceInfo.getDeviceId2(context);
            case "android_id":
                return DeviceInfo.getAndroidId(context);
            case "user_id": //OAID
                return DeviceInfo.getOaid(context);
            case "mac":
                return DeviceInfo.getMacAddress();
            case "ip_ua":
                return DeviceInfo.getIpAddress2(context) + "|" + DeviceInfo.getUserAgent(context);
            case "apn": //接入点名称
            case "ap": //接入方式(WIFI/MOBILE)
                DeviceInfo.refreshActiveNetwork(context);
                NetworkInfo network = DeviceInfo.activeNetwork;
                if (network == null)
                    return "";
                return key.equals("apn") ? network.getExtraInfo() : network.getTypeName();
            case "cpu":
                return DeviceInfo.getCpuAbi();
            case "tmem": //总内存(kB)
                return String.valueOf(DeviceInfo.getMemTotal());
            case "sdk_ver":
                return SDK_VERSION;
            case "asdk":
                return String.valueOf(Build.VERSION.SDK_INT);
            case "fr": //系统版本
                return Build.VERSION.RELEASE;
            case "rom":
                return Build.DISPLAY;
            case "ml": //机型
                return Build.MODEL;
            case "bd": //品牌
                return Build.BRAND;
            default:
                throw new IllegalArgumentException("unknown param " + key);
        }
    }
}
