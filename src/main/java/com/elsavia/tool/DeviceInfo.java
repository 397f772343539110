/*
 * Static helpers that read device identifiers, hardware facts and network state, catching their
 * own errors and returning null, "" or 0 instead of throwing. The device ID, Android ID and MAC
 * address are cached in static fields and reused only when the cached value is non-empty, so a
 * failed lookup is tried again on the next call. getOaid keeps its value in the SharedPreferences
 * returned by PrefsHelper. refreshActiveNetwork stores its result in the public activeNetwork
 * field rather than returning it.
 */
package com.elsavia.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.openid.OpenDeviceId;
import com.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class DeviceInfo {

    /**
     * Cached value; because reuse needs a non-empty value, a null result means TelephonyManager is
     * queried again next time.
     */
    private static String deviceId; // imei
    public static NetworkInfo activeNetwork;
    private static String mac;
    private static String androidId;


    /**
     * 获取当前手机设备ID
     */
    public static String getDeviceId2(Context context) {
        // Any exception, such as a SecurityException when the phone-state permission is missing,
        // is swallowed, and the method returns null if no ID was ever read.
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;
        try {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception ex) {
        }

        return deviceId;
    }

    /**
     * Same caching pattern as getDeviceId2: a null result is returned and retried on later calls.
     */
    public static String getAndroidId(Context context) {
        if (!TextUtils.isEmpty(androidId))
            return androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Not cached; any Throwable, including the library class being absent, yields "".
     */
    public synchronized static String getUtdid(Context context) {
        String id = "";
        try {

            id = UTDevice.getUtdid(context);
        } catch (Throwable th) {

        }
        return id;
    }

    /**
     * Reads the stored value first and calls OpenDeviceId only when that value is empty. A new
     * non-empty result is saved with apply() so later calls skip the library, and null or any
     * Throwable becomes "".
     */
    public synchronized static String getOaid(Context context) {
        String oaid = "";
        try {
            SharedPreferences prefs = PrefsHelper.getPrefs(context);
            if (prefs != null)
                oaid = prefs.getString("c0305229de32", "");
            if (TextUtils.isEmpty(oaid)) {
                oaid = OpenDeviceId.getOAID(context);
                if (!TextUtils.isEmpty(oaid) && prefs != null)
                    prefs.edit().putString("c0305229de32", oaid).apply();
            }

            if (oaid == null)
                oaid = "";
        } catch (Throwable th) {
            oaid = "";
        }

        return oaid;
    }

    /**
     * 获取当前手机的Mac地址
     */
    public static String getMacAddress() {
        // Returns "" when no interface list exists, but null when no interface matches.
        if (!TextUtils.isEmpty(mac))
            return mac;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            if (networkInterfaces == null) {
                return "";
            }
            // Reads the system property "wifi.interface" by reflection, with "wlan0" as the
            // default. Only the interface with that name, ignoring case, is used.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            String wifiName = null;
            if (SystemProperties != null) {
                Method get = SystemProperties.getMethod("get", String.class, String.class);
                wifiName = (String) get.invoke(null, "wifi.interface", "wlan0");
            }
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface iface = networkInterfaces.nextElement();
                byte[] macBytes = iface.getHardwareAddress();
                // Interfaces with no hardware address, such as loopback, are skipped.
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }
                if (!wifiName.equalsIgnoreCase(iface.getName())) {
                    continue;
                }

                StringBuilder buf = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; negative bytes print
                    // as their unsigned value, so {0x00, 0x1A, 0xAB} gives "00:1A:AB:". The
                    // trailing colon is then removed, giving "00:1A:AB".
                    buf.append(String.format("%02X:", b));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                mac = buf.toString();
                if (!TextUtils.isEmpty(mac))
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mac;
    }

    /**
     * On API levels 14 to 16 the getprop step is skipped. Otherwise the first output line of
     * getprop ro.product.cpu.abi maps "x86" to "x86" and "armeabi-v7a" to "armv7". Any other
     * value, such as arm64-v8a, leaves the result empty, so the os.arch fallback below decides it.
     */
    public static String getCpuAbi() {
        String cpuAbi = "";
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 16) {
        }
        else {
            BufferedReader br = null;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
                br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = br.readLine();
                if (line != null && line.contains("x86")) {
                    cpuAbi = "x86";
                }
                else if (line != null && line.contains("armeabi-v7a")) {
                    cpuAbi = "armv7";
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                try {
                    if (br != null)
                        br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Ends the getprop child process whether or not its output was read.
                if (process != null)
                    process.destroy();
            }
        }

        // os.arch is lower-cased and "i686" is mapped to "x86"; other values such as "aarch64" are
        // returned as they are.
        if (TextUtils.isEmpty(cpuAbi)) {
            try {
                cpuAbi = System.getProperty("os.arch").toLowerCase();
                if (cpuAbi != null && cpuAbi.contains("i686")) {
                    cpuAbi = "x86";
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return cpuAbi;
    }

    /**
     * Reads only the first line of /proc/meminfo, e.g. "MemTotal:  3809212 kB", which splits on
     * whitespace into ["MemTotal:", "3809212", "kB"]. That gives 3809212, in the file's kB units,
     * or 0 if reading or parsing fails.
     */
    public static long getMemTotal() {
        long memTotal = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/meminfo");
            br = new BufferedReader(fr);
            String line = br.readLine();
            if (line != null) {
                String[] subStrs = line.split("\\s+");
                if (subStrs != null && subStrs.length > 1 && subStrs[1] != null) {
                    memTotal = Long.parseLong(subStrs[1].trim());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                br.close();
                fr.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return memTotal;
    }

    /**
     * Uses the active network if there is one, otherwise the first connected entry from
     * getAllNetworkInfo, otherwise null. If ConnectivityManager is null, the previous value is
     * left unchanged.
     */
    public static void refreshActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
           activeNetwork = cm.getActiveNetworkInfo();
           if (activeNetwork == null) {
               NetworkInfo[] infos = cm.getAllNetworkInfo();
               if (infos != null) {
                   for (NetworkInfo info : infos) {
                       if (info != null) {
                           if (info.isConnected()) {
                               activeNetwork = info;
                               return;
                           }
                       }
                   }
               }
           }
        }
    }

    /**
     * 获取useragent
     */
    public static String getUserAgent(Context context){
        String userAgent = "";
        Context cx = context.getApplicationContext();
        // Above API 16 the static WebSettings call is used. Older versions build a temporary
        // WebView just to read its user-agent string and then destroy it, returning "" if that
        // fails.
        if (Build.VERSION.SDK_INT > 16) {
            userAgent = WebSettings.getDefaultUserAgent(cx);
        } else {
            try {
                WebView webView = new WebView(cx);
                webView.getSettings().setSavePassword(false);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            }
            catch (Exception ex){
                userAgent = "";
            }
        }

        return userAgent;
    }

    /**
     * Returns "" unless a connected network is active. On mobile data it returns the first
     * non-loopback IPv4 address found on any interface; a SocketException falls through to "".
     * Other network types also get "".
     */
    public static String getIpAddress2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "";
        }

        if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
            }

        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                    + ((ipAddress >> 16) & 0xFF) + "."
                    + (ipAddress >> 24 & 0xFF);
        }
        return "";
    }

}
