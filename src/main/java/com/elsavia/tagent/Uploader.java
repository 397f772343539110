/*
 * Packs log strings into one compressed, encrypted payload and posts it over HTTPS to a configured
 * host, retrying and then notifying listeners of the outcome. buildPayload puts a fixed series of
 * Params values in front of every log line, compresses the text with Utils.compress and encrypts
 * it with the Encryptor given to the constructor. send builds a URL with qid, rid, chk, zip and,
 * when a key exists, enc query parameters, then calls post up to three times while holding the
 * object's lock. The endpoint and context fields are set by callers before send is used.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *  日志上传类.
 */
public final class Uploader {

    /**
     * Used both to encrypt the payload in buildPayload and to supply the enc query value in send.
     */
    private Encryptor encryptor;//数据加密类
    Context context; //程序上下文
    volatile boolean busy = false;
    Crypto cipher;
    String endpoint; //日志服务器地址
    /**
     * Reset to "" at the start of each post, then set to the HTTP code as text, the whole response
     * body when status is not 0, or the exception text before its first colon.
     */
    private String lastError;
    /**
     * Walked by send after its lock is released.
     */
    private List<UploadListener> listeners;

    public Uploader(Encryptor crypto) {
        this.encryptor = crypto;
        this.listeners = new ArrayList<UploadListener>();
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; null entries are skipped in
     * send.
     */
    public final void addListener(UploadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Each log is split on "\n" and every resulting line becomes its own record: 21 Params values
     * joined with no separator, then the line, then "\n". So "a\nb" gives two records, while "a\n"
     * gives one, because split drops trailing empty strings. An empty list still yields an empty
     * string that is compressed and encrypted.
     */
    final byte[] buildPayload(List<String> logs) {
        StringBuilder builder = new StringBuilder();
        for (String log : logs) {
            String[] logLines = log.split("\\n");//日志可能存在换行符，需再做处理
            for (String logLine: logLines) {
                builder.append(Params.get("app_id"));
                builder.append(Params.get("app_name"));
                builder.append(Params.get("app_ch"));
                builder.append(Params.get("imei"));
                builder.append(Params.get("android_id"));
                builder.append(Params.get("ip_ua"));
                builder.append(Params.get("mac"));
                builder.append(Params.get("user_id"));
                builder.append(Params.get("prd_pkg"));
                builder.append(Params.get("prd_ver"));
                builder.append(Params.get("sdk_ver"));
                builder.append(Params.get("rom"));
                builder.append(Params.get("asdk"));
                builder.append(Params.get("ml"));
                builder.append(Params.get("bd"));
                builder.append(Params.get("fr"));
                builder.append(Params.get("tsdk"));
                builder.append(Params.get("cpu"));
                builder.append(Params.get("apn"));
                builder.append(Params.get("ap"));
                builder.append(Params.get("tmem"));

                builder.append(logLine);//日志内容
                builder.append("\n");
            }
        }
        if (Debug.enabled)
            Log.d("TagentUploader", builder.toString());//打印输出信息

        // getBytes with no argument uses the platform default charset.
        byte[] data = builder.toString().getBytes();
        // Compression must come before encryption, since encrypted bytes barely compress; the
        // zip=1 flag added in send describes this order.
        data = Utils.compress(data);
        return encryptor.encrypt(data);
    }

    /**
     * 发送日志
     * @param bytes 日志数据
     * @return 是否上传成功
     */
    final boolean send(byte[] bytes) {
        boolean result = false;
        // The early return also skips the listener callbacks.
        if (bytes == null || TextUtils.isEmpty(endpoint))
            return result;
        // Serializes URL building and retries between threads; the listener callbacks below run
        // outside this lock.
        synchronized (this) {
            String qid = Utils.getQidSuffix(context);
            // qid is the current time in milliseconds followed by the suffix from
            // Utils.getQidSuffix.
            qid = String.valueOf(System.currentTimeMillis())+qid;
            StringBuilder url = new StringBuilder().append("https://").append(endpoint).append("?");
            url.append("qid=").append(qid);
            // A second clock read, reduced to its last four digits (0 to 9999), so it may not
            // match the time in qid.
            url.append("&rid=").append(System.currentTimeMillis() % 10000);
            String salted = qid + "CHK_SALT_PLACEHOLDER";
            // The salted string is rotated left by three characters before hashing, e.g. "ABCDEF"
            // becomes "DEFABC"; qid has at least 13 digits, so substring(3) cannot fail.
            url.append("&chk=").append(Utils.checksum(salted.substring(3) + salted.substring(0, 3)));
            url.append("&zip=1");
            if (!TextUtils.isEmpty(this.encryptor.getEncKey())) {
                //&enc=是标识加密参数
                url.append("&enc=").append(this.encryptor.getEncKey());
            }
            String realUrl = url.toString();
            if (Debug.enabled)
                Log.d("TagentUploader", "request url:" + realUrl);

            //重试三次
            int retries = 3;
            // The post-decrement lets the body run for the values 3, 2 and 1, so there are at most
            // three attempts, with no pause between them.
            while (retries-- > 0)
            {
                if (post(realUrl, bytes)) {
                    result = true;
                    break;
                }
            }
        } // sync

        if (result) {
            Utils.onUploaded(this.context);
        }

        // Listeners run on the calling thread; onSuccess gets the length of the encrypted payload,
        // not the raw log text.
        if (this.listeners != null && !this.listeners.isEmpty()) {
            for (UploadListener l : this.listeners) {
                if (l != null) {
                    if (result)
                        l.onSuccess(bytes.length);
                    else
                        l.onFailure();
                }
            }
        }
        return result;
    }

    /**
     * Makes one attempt and returns true only when the reply is HTTP 200 and its JSON has status
     * 0.
     */
    private boolean post(String address, byte[] body) {
        boolean uploadSuccess = false;
        lastError = "";
        HttpURLConnection conn;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream ostream = null;
        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            os = conn.getOutputStream();
            os.write(body);
            int code = conn.getResponseCode();
            // A non-200 reply returns here; the finally block still closes the output stream.
            if (code != 200) {
                if (Debug.enabled)
                    Log.e("TagentUploader", "error response: " + String.valueOf(code));
                lastError = String.valueOf(code);
                return false;
            }
            is = conn.getInputStream();

            byte[] temp = new byte[1024];
            // available() only sizes the buffer at the start; the loop reads until end of stream.
            ostream = new ByteArrayOutputStream(is.available());
            while (true) {
                int len = is.read(temp);
                if (len == -1) {
                    break;
                }
                ostream.write(temp, 0, len);
            }
            String text = new String(ostream.toByteArray());
            if (Debug.enabled)
                Log.i("TagentUploader", "response: " + text);
            // If the text is not JSON or has no integer status, a JSONException is thrown and
            // recorded by the catch below.
            JSONObject result = new JSONObject(text);
            int status = result.getInt("status");
            if (status == 0) {
                uploadSuccess = true;
            }else {
                lastError = text;
            }
        } catch (Throwable e){
            // For example, "java.net.SocketTimeoutException: timeout" leaves lastError as
            // "java.net.SocketTimeoutException".
            String[] errInfo = e.toString().split(":");
            if(errInfo != null && errInfo.length > 0){
                lastError = errInfo[0];
            }
            else{
                lastError = e.toString();
            }
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (ostream != null)
                    ostream.close();
            } catch (Exception sube) {
                sube.printStackTrace();
            }
        }
        return uploadSuccess;
    }

    public interface Crypto {
    }

    /**
     * Called once per send for each non-null listener, on the thread that called send.
     */
    public interface UploadListener {
        void onFailure();        //数据上传失败的回调

        void onSuccess(int len); //数据上传成功的回调
    }
}
