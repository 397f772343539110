package com.gartavia.juhesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLoginCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.container.IContainer;
import com.gartavia.container.JuHeSdkContainer_39;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUserInfo;
import com.gartavia.utils.JuHeXmlTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合SDK：游戏只调用这里，由渠道容器接入渠道SDK，
 * 并向聚合服务（juhe_config.xml 中的 JuHe_Url）初始化、校验登录、下单、上报加载
 */
public class JuHeSdk {
	private static JuHeSdk instance = null;
	private IContainer container;
	private String juheUrl = "";
	private String juheAppId = "";
	private String juhePackageId = "";
	private JuHeUserInfo userInfo;
	// 实名认证后渠道会再次回调登录，此时告知聚合服务已实名
	private String shiMingUserId;
	// 游戏发起的登出，渠道登出后只回调它
	private OnLogoutCallBack logoutcb;

	private JuHeSdk() {
	}

	public static JuHeSdk getInstance() {
		if (null == instance) {
			instance = new JuHeSdk();
		}
		return instance;
	}

	public void onCreate(Activity activity) {
		container = new JuHeSdkContainer_39();
		container.onCreate(activity);
	}

	// 渠道初始化成功后再初始化聚合服务
	public void doJuHeInit(Activity activity, final OnInitCallBack icb) {
		readConfig(activity);
		container.doChannelInit(activity, new OnInitCallBack() {

			@Override
			public void onInitSuccess(JSONObject info) {
				post("init", params("app_id", juheAppId, "package_id", juhePackageId,
						"sdk_version", container.getChannelSdkVersion()), new JuHeResult() {

					@Override
					public void onSuccess(JSONObject res) throws JSONException {
						Log.d("kxd", "juhe init success, serverid = " + res.getString("serverid"));
						icb.onInitSuccess(res);
					}

					@Override
					public void onFailed(String code, String msg) {
						icb.onInitFailed(code, msg, "");
					}
				});
			}

			@Override
			public void onInitFailed(String errorCode, String errorMsg, String errorExt) {
				icb.onInitFailed(errorCode, errorMsg, errorExt);
			}
		});
	}

	public void doJuHeLogin(final OnLoginCallBack lcb) {
		container.doChannelLogin(new OnChannelLoginCallback() {

			@Override
			public void onLoginSuccess(ChannelUserInfo userinfo) {
				loginCheck(userinfo, lcb);
			}

			@Override
			public void onLoginFailed(String errorCode, String errorMsg, String errorExt) {
				shiMingUserId = null;
				lcb.onLoginFailed(errorCode, errorMsg, errorExt);
			}

			@Override
			public void onLogoutSuccess(String msg) {
				if (logoutcb != null) {
					OnLogoutCallBack cb = logoutcb;
					logoutcb = null;
					cb.onLogoutSuccess(msg);
				} else {
					lcb.onLogoutSuccess(msg);
				}
			}
		});
	}

	// 聚合服务校验渠道用户，需要实名时先由渠道实名
	private void loginCheck(final ChannelUserInfo channel, final OnLoginCallBack lcb) {
		String done = channel.getChannel_userid().equals(shiMingUserId) ? "1" : "0";
		shiMingUserId = null;
		post("login_check", params("app_id", juheAppId, "package_id", juhePackageId,
				"channel_userid", channel.getChannel_userid(), "channel_token", channel.getChannel_token(),
				"channel_username", channel.getChannel_username(), "channel_deviceid", channel.getChannel_deviceid(),
				"shiming_done", done), new JuHeResult() {

			@Override
			public void onSuccess(JSONObject res) throws JSONException {
				final JuHeUserInfo info = new JuHeUserInfo();
				info.setJuhe_userid(res.getString("juhe_userid"));
				info.setJuhe_token(res.getString("juhe_token"));
				info.setChannel_id(res.getString("channel_id"));
				int flag = res.optInt("shiming", 0);
				if (flag == 0) {
					loginSuccess(info, lcb);
					return;
				}
				Log.d("kxd", "juhe login needs shiming, flag = " + flag);
				shiMingUserId = channel.getChannel_userid();
				// 1、3 由渠道再次回调登录；2、4 回调结果
				container.doChannelShiMing(flag, new OnShiMingCallBack() {

					@Override
					public void onShiMingResult(String result) {
						shiMingUserId = null;
						if ("success".equals(result)) {
							loginSuccess(info, lcb);
						} else {
							lcb.onLoginFailed("1", "shiming " + result, "-1");
						}
					}
				});
			}

			@Override
			public void onFailed(String code, String msg) {
				lcb.onLoginFailed(code, msg, "-1");
			}
		});
	}

	private void loginSuccess(JuHeUserInfo info, OnLoginCallBack lcb) {
		userInfo = info;
		lcb.onLoginSuccess(info);
	}

	public void doJuHeLogout(OnLogoutCallBack logoutcb) {
		this.logoutcb = logoutcb;
		container.doChannelLogout(logoutcb);
	}

	// 先向聚合服务下单，再由渠道支付
	public void doJuHePay(final JuHePayInfo payinfo, final OnPayCallBack pcb) {
		post("create_order", params("app_id", juheAppId, "package_id", juhePackageId,
				"juhe_userid", userInfo.getJuhe_userid(), "juhe_token", userInfo.getJuhe_token(),
				"cp_order_id", payinfo.getCpOrderId(), "product_id", payinfo.getProductId(),
				"product_name", payinfo.getProductName(), "product_desc", payinfo.getProductDesc(),
				"price", payinfo.getProductPrice(), "number", payinfo.getProductNumber(),
				"extra", payinfo.getExtra(), "role_id", payinfo.getRoleId(), "role_name", payinfo.getRoleName(),
				"role_level", payinfo.getRoleLevel(), "server_id", payinfo.getServerId(),
				"server_name", payinfo.getServerName()), new JuHeResult() {

			@Override
			public void onSuccess(JSONObject res) throws JSONException {
				payinfo.setJuHeOrderId(res.getString("order_id"));
				container.doChannelPay(payinfo, pcb);
			}

			@Override
			public void onFailed(String code, String msg) {
				pcb.onPayFailed(code, msg, "");
			}
		});
	}

	public void doJuHeSubmitGameData(JuHeGameData data, String type) {
		container.doChannelSubmitGameData(data, type);
	}

	// H5 加载打点：开始加载、页面 OnLoad、加载完成各报一次，未到的时间为 "0"
	public void doJuHeSendH5LoadingData(Activity activity, String clickId, String beginTime,
			String onLoadTime, String finishTime) {
		post("h5_loading", params("app_id", juheAppId, "package_id", juhePackageId, "click_id", clickId,
				"begin_time", beginTime, "onload_time", onLoadTime, "finish_time", finishTime), new JuHeResult() {

			@Override
			public void onSuccess(JSONObject res) {
				Log.d("kxd", "h5 loading data sent");
			}

			@Override
			public void onFailed(String code, String msg) {
				Log.d("kxd", "h5 loading data failed: " + code + " " + msg);
			}
		});
	}

	public void doJuHeAppExit(OnAppExitCallBack exit) {
		container.doChannelAppExit(exit);
	}

	public void onStart(Activity activity) {
		container.onStart(activity);
	}

	public void onRestart(Activity activity) {
		container.onRestart(activity);
	}

	public void onResume(Activity activity) {
		container.onResume(activity);
	}

	public void onPause(Activity activity) {
		container.onPause(activity);
	}

	public void onStop(Activity activity) {
		container.onStop(activity);
	}

	public void onDestroy(Activity activity) {
		container.onDestroy(activity);
	}

	public void onNewIntent(Intent intent) {
		container.onNewIntent(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		container.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		container.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void readConfig(Context context) {
		juheUrl = JuHeXmlTools.readXmlMsg(context, "juhe_config.xml", "JuHe_Url");
		juheAppId = JuHeXmlTools.readXmlMsg(context, "juhe_config.xml", "JuHe_AppID");
		juhePackageId = JuHeXmlTools.readXmlMsg(context, "juhe_config.xml", "JuHe_Package_Id");
	}

	// key1, value1, key2, value2 ... 拼成表单
	private static String params(String... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				if (i > 0)
					sb.append('&');
				sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private void post(String path, String param, JuHeResult res) {
		new JuHeAsyncTask(res).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, juheUrl + path, param);
	}

	/** 聚合服务的应答：code 为 0 成功，否则带 msg */
	interface JuHeResult {
		void onSuccess(JSONObject res) throws JSONException;
		void onFailed(String code, String msg);
	}

	// 后台 POST，结果回到主线程
	static class JuHeAsyncTask extends AsyncTask<String, Integer, String> {
		private JuHeResult mRes;

		JuHeAsyncTask(JuHeResult res) {
			this.mRes = res;
		}

		@Override
		protected String doInBackground(String... args) {
			// 参数中含有 token，不写入日志
			Log.d("kxd", "juhe post " + args[0]);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(args[0]).openConnection();
				conn.setRequestProperty("Accept", "application/json;charset=UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				OutputStream out = conn.getOutputStream();
				out.write(args[1].getBytes("UTF-8"));
				out.close();
				if (conn.getResponseCode() != 200) {
					Log.d("kxd", "juhe statusCode = " + conn.getResponseCode());
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int len; (len = in.read(buffer)) != -1;) {
					baos.write(buffer, 0, len);
				}
				in.close();
				return baos.toString("UTF-8");
			} catch (Exception e) {
				Log.d("kxd", "juhe post failed: " + e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				mRes.onFailed("-1", "network error");
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				if (json.optInt("code", -1) == 0) {
					mRes.onSuccess(json);
				} else {
					mRes.onFailed(json.optString("code", "-1"), json.optString("msg"));
				}
			} catch (JSONException e) {
				Log.d("kxd", "juhe bad answer: " + e);
				mRes.onFailed("-2", "bad answer");
			}
		}
	}
}
