/*
 * Sends account, SMS verification, analytics, heartbeat and payment requests as HTTP form POSTs
 * and returns each reply as text through a DaldaRaWebResult callback. Each public method builds a
 * form parameter string and starts a new DaldaRaAsyncTask, usually with the server base URL plus
 * an endpoint path. Several methods also build a sign from the app private key and field names
 * taken in alphabetical order. The task posts the body in the background, then calls the callback
 * on the main thread with the reply or a fixed JSON error. App key, channel, device id and secret
 * come from DaldaRaImp. Static fields hold the login state that drives one background heartbeat
 * thread, which onPause, onResume and daldaraLogout switch on or off.
 */
package com.daldara.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.utils.DaldaRaConstants;
import com.daldara.utils.DaldaRaImp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DaldaRaWebApi {
	
	private static final String LOG_TAG = "WebAPI";
	
	/**
	 * Holds the single instance; it stays null until the first getInstance call.
	 */
	public static DaldaRaWebApi mWebAPI = null;
	private DaldaRaWebApi(){
		
	}
	/**
	 * Creates the instance lazily on first call and returns the same object afterwards; the
	 * private constructor makes this the only way to get one.
	 */
	public static DaldaRaWebApi getInstance(){
		if (null == mWebAPI){
			mWebAPI = new DaldaRaWebApi();
		}
		return mWebAPI;
	}
	
	// 用户协议
	public void daldaraUserAgent(String appid, DaldaRaWebResult res) {
		try {
			// Every request method builds a fresh task with loading off and the caller's callback,
			// so each task's reply reaches res through onPostExecute.
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "app_id=" + appid;
			// Runs on a new cached thread pool instead of AsyncTask's default serial executor, so
			// this request does not wait behind other tasks.
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "interface/getTerms", param);
			
		} catch (Exception e) {

			// An exception thrown before executeOnExecutor is only logged; in that case no request
			// is sent and res is never called.
			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
		
	// 设备审核注册接口
	public void daldaraCheckDeviceVerificationOpen(DaldaRaWebResult res) {
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// The signed string is the private key followed by each name and value, with names in
			// alphabetical order (channel, client_id, imei); the body may list the same fields in
			// another order without changing the sign.
			String sign = DaldaRaImp.instance().getAppPrivateKey() + "channel" + DaldaRaImp.instance().getAppChannel()
					+ "client_id" + DaldaRaImp.instance().getAppKey()
					+ "imei" + DaldaRaImp.instance().getImei();
			
			// The result of DaldaRaMD5.upperCaseMd5 replaces the plain string and is sent as the
			// sign field.
			sign = DaldaRaMD5.upperCaseMd5(sign);
			String param = "client_id=" + DaldaRaImp.instance().getAppKey() + "&channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&sign=" + sign;

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "internal/checkDeviceLogin", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// 检查账号是否绑定手机
	public void daldaraCheckIsBindPhone(String name, DaldaRaWebResult res) {
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Same scheme as the device check plus username, which sorts after imei; the raw name
			// is signed while the body carries the URL-encoded name.
			String sign = DaldaRaImp.instance().getAppPrivateKey() + "channel" + DaldaRaImp.instance().getAppChannel()
					+ "client_id" + DaldaRaImp.instance().getAppKey()
					+ "imei" + DaldaRaImp.instance().getImei()
					+ "username" + name;
			
			sign = DaldaRaMD5.upperCaseMd5(sign);
			String param = "client_id=" + DaldaRaImp.instance().getAppKey() + "&channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&username=" + URLEncoder.encode(name, "UTF-8") + "&sign=" + sign;

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "internal/checkPhoneIsBind", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// 获取手机验证码
	public void daldaraGetDeviceVerificationCode(String phone, DaldaRaWebResult res) {
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// phone joins after imei in the signed string, and the number goes into both the sign
			// and the body unencoded.
			String sign = DaldaRaImp.instance().getAppPrivateKey() + "channel" + DaldaRaImp.instance().getAppChannel()
					+ "client_id" + DaldaRaImp.instance().getAppKey()
					+ "imei" + DaldaRaImp.instance().getImei()
					+ "phone" + phone;
			
			sign = DaldaRaMD5.upperCaseMd5(sign);
			String param = "client_id=" + DaldaRaImp.instance().getAppKey() + "&channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&phone=" + phone + "&sign=" + sign;

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "internal/sendSms", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
		
	// 检查手机验证码
	public void daldaraCheckDeviceVerificationCode(String phone, String code, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// phone then token keeps the alphabetical order; the code the user typed is sent as
			// the token field.
			String sign = DaldaRaImp.instance().getAppPrivateKey() + "channel" + DaldaRaImp.instance().getAppChannel()
					+ "client_id" + DaldaRaImp.instance().getAppKey()
					+ "imei" + DaldaRaImp.instance().getImei()
					+ "phone" + phone + "token" + code;
			
			sign = DaldaRaMD5.upperCaseMd5(sign);
			String param = "client_id=" + DaldaRaImp.instance().getAppKey() + "&channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&phone=" + phone + "&token=" + code + "&sign=" + sign;

			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "internal/checkPhoneToken", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// 请求指定地址（params 未使用）
	public void jhAntiFlag(String url, final JSONObject params, DaldaRaWebResult res) {

		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
		    // params is not read, and the null body is replaced by "0" in doInBackground, so the
		    // server receives a POST whose body is 0.
		    sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), url, null);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// 打点接口
	public void daldaraInstall(JSONObject params, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// getString throws JSONException for a missing key, which the catch below logs, so a
			// JSON lacking any of these eight fields sends nothing.
			String param = "app_id=" + params.getString("app_id")
					+ "&imei=" + params.getString("imei")
					+ "&channel=" + params.getString("channel")
					+ "&model=" + params.getString("model")
					+ "&os=" + params.getString("os")
					+ "&idfa=" + params.getString("idfa")
					+ "&platform=" + params.getString("platform")
					+ "&gamename=" + params.getString("gamename");
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "data/install", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	// 获取历史账号
	public void daldaraGetHistoryAccount(DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Only the device id is sent; no sign or app key is added.
			String param = "imei=" + DaldaRaImp.instance().getImei();
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "user/getHistoryUserNameByImei", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//登录
	public void daldaraLogin(String account, String passwordMd5, String imei, String channel, String clientId, String version, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Only the account is URL-encoded; passwordMd5 and sign arrive already computed by the
			// caller and are passed through unchanged.
			String param = "channel=" + channel + "&password=" + passwordMd5
					+ "&username=" + URLEncoder.encode(account, "UTF-8") + "&imei=" + imei + "&client_id=" + clientId
					+ "&version=" + version + "&sign=" + sign;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/login", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	public void daldaraLoginToken(String clientID, String code, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Exchanges the code from a login reply for a token with the authorization_code grant;
			// the client secret is read from DaldaRaImp rather than passed in.
			String param = "grant_type=authorization_code&client_id=" + clientID
							+ "&client_secret=" + DaldaRaImp.instance().getAppSecret()
							+ "&redirect_uri=obb" + "&code=" + code
							+ "&version=V3.9.2";
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/token", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	public void daldaraUserMe(String access_token, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "access_token=" + access_token + "&fields=id";
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "user/me", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraJudgePhoneNum(String number, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "phone=" + number;
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/checkphone", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraCheckPhoneNumRegister(String number, String imei, String clientId, String channel, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "phone=" + number + "&client_id=" + clientId + "&imei=" + imei + "&channel=" + channel;
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/checkphoneregister", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraGetPhoneRegisterCode(String number, String imei, String clientId, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// clientId is sent under the name app_id here, while the register check sends it as
			// client_id.
			String param = "phone=" + number + "&app_id=" + clientId + "&imei=" + imei;
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/fastregisterphone", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraGetRandomAccount(DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// No body is given; doInBackground sends "0" in its place.
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "Oauth2/randomMember", null);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraDoPhoneRegister(String number, String pwd, String code, String imei, 
			String clientId, String appid, String channel, String gamename, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Only the password is URL-encoded; phone, code and gamename are sent as given.
			String param = "client_id=" + clientId + "&imei=" + imei + "&channel=" + channel + "&phone=" + number
					+ "&token=" + code + "&password=" + URLEncoder.encode(pwd, "UTF-8") + "&sign=" + sign + "&gamename=" + gamename + "&app_id=" + appid;
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/phoneregister", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
		
	//创建角色
	public void daldaraCreateRole(JSONObject params, DaldaRaWebResult res) {

		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Create-role and role-login build the same six fields and differ only in endpoint; a
			// missing key aborts the request in the catch.
			String param = "app_id=" + params.getString("app_id")
					+ "&imei=" + params.getString("imei")
					+ "&channel=" + params.getString("channel")
					+ "&user_id=" + params.getString("user_id")
					+ "&gateway=" + params.getString("gateway")
					+ "&timestamp=" + params.getString("timestamp");
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "data/create_role", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//角色登录
	public void daldaraRoleLogin(JSONObject params, DaldaRaWebResult res) {

		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "app_id=" + params.getString("app_id")
					+ "&imei=" + params.getString("imei")
					+ "&channel=" + params.getString("channel")
					+ "&user_id=" + params.getString("user_id")
					+ "&gateway=" + params.getString("gateway")
					+ "&timestamp=" + params.getString("timestamp");
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),	DaldaRaConstants.SERVER_URL_USE + "data/login", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	//角色升级
	
	public void daldaraRoleLevelUp(JSONObject params, DaldaRaWebResult res) {

		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Adds level, role id, role name, server name and game name to the role fields, eleven
			// keys in all, each required by getString.
			String param = "app_id=" + params.getString("app_id")
					+ "&imei=" + params.getString("imei")
					+ "&channel=" + params.getString("channel")
					+ "&user_id=" + params.getString("user_id")
					+ "&gateway=" + params.getString("gateway")
					+ "&timestamp=" + params.getString("timestamp")
					+ "&level=" + params.getString("level")
					+ "&role_id=" + params.getString("role_id")
					+ "&role_name=" + params.getString("role_name")
					+ "&server_name=" + params.getString("server_name")
					+ "&gamename=" + params.getString("gamename");
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "data/level", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}


	// 请求指定地址（params 未使用）
	public void jhFloatViewPosition(String url, final JSONObject params,	DaldaRaWebResult res) {

		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// As with jhAntiFlag, params is unused and the body sent is "0".
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), url, null);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Static so the heartbeat thread and every call share one flag; while true, each tick of the
	 * loop sends a heartbeat.
	 */
	private static Boolean isLogin;
	/**
	 * Read by the heartbeat loop on each tick, so a later daldaraSendHeartData call switches the
	 * user without starting another thread.
	 */
	private static String heartUserId;
	/**
	 * Pauses heartbeats only once the thread exists; before that the flag is left unchanged.
	 */
	public void onPause(){
		if (null != heartThread){
			isLogin = false;
		}
	}
	/**
	 * Resumes only if a thread exists and a user is still set, so after daldaraLogout clears
	 * heartUserId a resume does not restart heartbeats.
	 */
	public void onResume(){
		if (null != heartThread && null != heartUserId){
			isLogin = true;
		}
	}
	
	/**
	 * Created once by daldaraSendHeartData and never replaced or stopped; the loop has no exit.
	 */
	private static Thread heartThread = null;
	public void daldaraSendHeartData(String userid, final String gamename, final DaldaRaWebResult res){
		// Set before the thread check so a repeat call turns heartbeats back on after onPause or
		// logout stopped them.
		isLogin = true;
		heartUserId = userid;
		if (null == heartThread){
			// The Runnable keeps gamename and res from the first call only; later calls change
			// just the user id and the flag.
			heartThread = new Thread(new Runnable() {
				public void run() {
					while (true){
						// When paused the loop still wakes every interval but skips the request.
						if (isLogin){
							try {
								DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
								
								String param = "app_id=" + DaldaRaImp.instance().getAppId()
										+ "&gamename=" + gamename + "&user_id=" + heartUserId;
								sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "data/heart", param);
							} catch (Exception e) {
								e.printStackTrace();
								Log.d(LOG_TAG, e.getMessage());
							}
						}
						try {
							// 300000 ms is five minutes; the first heartbeat goes out as soon as
							// the thread starts, then one every five minutes while isLogin is
							// true.
							Thread.sleep(300000);
						} catch (InterruptedException e) {
							
							// An interrupt is only printed and the loop carries on, so
							// interrupting does not end the thread.
							e.printStackTrace();
						}
					}
				}
			});
			heartThread.start();
		}
	}
	
	//注册
	public void daldaraRegister(String account, String passwordMd5, String imei, String channel, String clientId, String version, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Unlike daldaraLogin, the account goes into the body without URL encoding.
			String param = "username=" + account + "&password=" + passwordMd5
					+ "&imei=" + imei + "&channel=" + channel + "&client_id=" + clientId
					+ "&version=" + version + "&sign=" + sign;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/register", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//绑定账号
	public void daldaraBindAccount(String username, String new_username, String new_pwd,
			String clientId, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Sends the current username with the new name and password as bind_username and
			// bind_password; the device id comes from DaldaRaImp while the caller supplies sign.
			String param = "username=" + username
					+ "&bind_username=" + new_username + "&bind_password=" + new_pwd + "&client_id=" + clientId
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&sign=" + sign;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/bind_username", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//快速注册
	public void daldaraFastRegister(String imei, String channel, String clientId, String version, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// No user name or password is sent: only device id, channel, client id, version and
			// the caller's sign.
			String param = "imei=" + imei + "&channel=" + channel
					+ "&client_id=" + clientId + "&version=" + version + "&sign=" + sign;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/fast_register_v04", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//手机号密码登陆
	public void daldaraLoginByPhoneAndPwd(String phoneNum, String password, String gamename, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// client_id, imei, channel and app_id come from DaldaRaImp; only the password is
			// URL-encoded.
			String param = "client_id=" + DaldaRaImp.instance().getAppKey()
					+ "&imei=" + DaldaRaImp.instance().getImei()
					+ "&channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&phone=" + phoneNum + "&password=" + URLEncoder.encode(password, "UTF-8") + "&gamename=" + gamename
					+ "&sign=" + sign + "&app_id=" + DaldaRaImp.instance().getAppId();
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/phonelogin", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//请求手机登陆验证码
	public void daldaraRequestPhoneLoginCode(String phoneNum, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "app_id=" + DaldaRaImp.instance().getAppId() + "&imei=" + DaldaRaImp.instance().getImei()
					+ "&phone=" + phoneNum;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/fastLoginToken", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//手机验证码登录
	public void daldaraPhoneLoginByCode(String phoneNum, String code, String gamename, String sign, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// Same device fields as the password login, but the code is sent as token and no
			// app_id is added.
			String param = "channel=" + DaldaRaImp.instance().getAppChannel()
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&client_id=" + DaldaRaImp.instance().getAppKey()
					+ "&phone=" + phoneNum + "&token=" + code + "&sign=" + sign + "&gamename=" + gamename;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/fastPhoneLogin", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	// 登出
	public void daldaraLogout(String account, String clientId, String version, String sign, DaldaRaWebResult res) {
		// Heartbeats stop and the user is cleared before the request is built, so they stay
		// stopped even if building the request throws.
		isLogin = false;
		heartUserId = null;
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "username=" + URLEncoder.encode(account, "UTF-8") + "&client_id=" + clientId + "&version=" + version
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&sign=" + sign;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "oauth2/logout", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//创建订单
	public void daldaraCreateOrder(String accessToken, String userId, String productName, String productId, String account,
			String appOrderId, String appName, String clientId, String serverId, String channel, String orderType,
			String extra, String extend, String sign, String gameName, String role_id, String role_level, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// serverId is sent twice, as gateway and as server_id; the device id is added from
			// DaldaRaImp and every other value is passed through unencoded.
			String param = "access_token=" + accessToken + "&user_id=" + userId + "&product_name=" + productName
					+ "&product_id=" + productId + "&account=" + account + "&app_order_id=" + appOrderId
					+ "&app_name=" + appName + "&client_id=" + clientId + "&gateway=" + serverId
					+ "&channel=" + channel + "&order_type=" + orderType + "&extra=" + extra
					+ "&extend=" + extend + "&sign=" + sign + "&gamename=" + gameName
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&server_id=" + serverId
					+ "&role_id=" + role_id + "&role_level=" + role_level;
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "pay/create_order_new", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	//检测手机号
	public void daldaraCheckPhone(String accessToken, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			String param = "access_token=" + accessToken + "&imei=" + DaldaRaImp.instance().getImei();
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "user/check_phone", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	public void daldaraIdentify(String accessToken, String name, String identify, DaldaRaWebResult res) {
		
		try {
			DaldaRaAsyncTask sjNewAsyncTask = new DaldaRaAsyncTask(false, res);
			
			// The identify argument is sent under the name identity, together with the access
			// token, device id and app id.
			String param = "access_token=" + accessToken + "&name=" + name + "&identity=" + identify
					+ "&imei=" + DaldaRaImp.instance().getImei() + "&app_id=" + DaldaRaImp.instance().getAppId();
			
			sjNewAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), DaldaRaConstants.SERVER_URL_USE + "user/identity", param);
		} catch (Exception e) {

			e.printStackTrace();
			Log.d(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Posts one form body to one URL off the main thread and hands the text reply, or a fixed JSON
	 * error, to the callback on the main thread.
	 */
	class DaldaRaAsyncTask extends AsyncTask<String, Integer, String> {
		private DaldaRaWebResult mRes = null;
		private boolean bShowLoading = false;
		public DaldaRaAsyncTask (boolean showLoading, DaldaRaWebResult res){
			this.mRes = res;
			this.bShowLoading = showLoading;
		}
		@Override
		protected void onPreExecute() {
			
			Log.d("SJNew", "onPreExecute >>>>>>>>>>>>>>>>>>");
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			
			// 参数中含有密码、密钥等，不写入日志
			Log.d("SJNew", "doInBackground >>>>>>>>>>>>>>>>>>  url = " + args[0].substring(10));
			
			// args[0] is the URL and args[1] the form body; a null body is replaced by "0", so the
			// POST never goes out empty.
			if (args[1] == null)
				args[1] = "0";
			
			HttpURLConnection urlConnection = null;
			try {

				URL url = new URL(args[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Accept", "application/json;charset=UTF-8");
				
				// With POST and doOutput set, the body is written before the response code is
				// read.
				urlConnection.setRequestMethod("POST");

				urlConnection.setDoOutput(true);
				// 5000 ms limits for connecting and reading; a timeout raises an IOException,
				// caught below, and the task returns null.
				urlConnection.setConnectTimeout(5000);
				// 设置读写超时时间（5s）
				urlConnection.setReadTimeout(5000);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());  
				// getBytes with no argument encodes the body in the platform default charset.
				wr.write(args[1].getBytes());  
				wr.flush();  
				wr.close(); 
				
				// Only 200 counts as success; any other status falls through to return null, which
				// onPostExecute turns into the error JSON.
				int statusCode = urlConnection.getResponseCode();
				
				Log.e("SJNew", "statusCode = " + statusCode);
				if (statusCode == 200) {
					InputStream inputStream = urlConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies the stream 1024 bytes at a time until read returns -1, so a reply of
					// any length is collected.
					while (true) {
						len = inputStream.read(buffer);
						if (len == -1) {
							break;
						}
						baos.write(buffer, 0, len);
					}
					inputStream.close();
					baos.close();
					// The bytes are decoded with the platform default charset.
					String result = new String(baos.toByteArray());
					return result;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null){
					// disconnect runs on every path, including after the successful return above.
					urlConnection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			// Runs on the main thread; a null or empty reply becomes a JSON object with the single
			// key error, so callers can parse every result the same way.
			if (null != result && result.length() > 0){
				Log.e("SJNew", "onPostExecute >>>>>>>>>>>>>>>>>result = " + result);
				mRes.result(result);
			}else {
				Log.e("SJNew", "onPostExecute >>>>>>>>>>>>>>>>>not receive data from server");
				mRes.result("{\"error\":\"网络连接失败，请稍后重试\"}");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			super.onProgressUpdate(values);
			
			Log.d("SJNew", "onProgressUpdate >>>>>>>>>>>>>>>>>>");
		}

	}
}
