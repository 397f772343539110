package com.daldara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.daldara.interfaces.DaldaRaCallBack;
import com.daldara.interfaces.DaldaRaSmrzResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.views.DaldaRaFloatDialog;
import com.daldara.views.activitys.ContainerActivity;
import com.elsavia.tool.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道SDK的实现，DaldaRaSdk 创建的唯一实例
 */
public class DaldaRaImp {
	private static DaldaRaImp imp;

	private Activity activity;
	private DaldaRaCallBack daldaraCb;
	private DaldaRaSmrzResult daldaraSmrzCb;
	private DaldaRaFloatDialog floatDialog;

	private String appId = "";
	private String appKey = "";
	private String appSecret = "";
	private String appPrivateKey = "";
	private String appChannel = "";

	private boolean deviceVerificationFlag = false;// 是否开启设备验证
	private boolean showRzxx = false;// 账号列表是否显示实名信息
	private boolean userAgentFlag = false;// 注册界面是否显示用户协议
	private String shiMingRenZhengMessage = "";// 实名认证提示语
	private boolean switchUserClick = false;// 用户中心点击了切换账号

	public DaldaRaImp() {
		imp = this;
	}

	public static DaldaRaImp instance() {
		if (imp == null) {
			imp = new DaldaRaImp();
		}
		return imp;
	}

	public String getSDKVersion() {
		return "V3.9.2";
	}

	public void impInit(Activity act, final DaldaRaCallBack cb) {
		this.activity = act;
		this.daldaraCb = cb;
		appId = DaldaRaConstants.readMetaData(act, "DALDARA_APPID");
		appKey = DaldaRaConstants.readMetaData(act, "DALDARA_APPKEY");
		appSecret = DaldaRaConstants.readMetaData(act, "DALDARA_APPSECRET");
		appPrivateKey = DaldaRaConstants.readMetaData(act, "DALDARA_PRIVATEKEY");
		appChannel = DaldaRaConstants.readMetaData(act, "DALDARA_CHANNEL");
		UserDBManager.getInstance().init(act);

		// 安装打点
		try {
			JSONObject params = new JSONObject();
			params.put("app_id", appId);
			params.put("imei", getImei());
			params.put("channel", appChannel);
			params.put("model", Build.MODEL);
			params.put("os", "android" + Build.VERSION.RELEASE);
			params.put("idfa", "");
			params.put("platform", "android");
			params.put("gamename", act.getPackageName());
			DaldaRaWebApi.getInstance().daldaraInstall(params, new DaldaRaWebResult() {
				@Override
				public void result(String data) {
					Log.d("kxd", "install result = " + data);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// SDK开关：设备验证，然后实名、协议等
		DaldaRaWebApi.getInstance().daldaraCheckDeviceVerificationOpen(new DaldaRaWebResult() {
			@Override
			public void result(String data) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.has("error")) {
						cb.onInitFailed("-2", json.getString("error"), data);
						return;
					}
					deviceVerificationFlag = "1".equals(json.optString("open"));
				} catch (JSONException e) {
					cb.onInitFailed("-2", "json_error", data);
					return;
				}
				DaldaRaWebApi.getInstance().jhAntiFlag(DaldaRaConstants.SERVER_URL_USE + "interface/antiFlag?app_id=" + appId, null, new DaldaRaWebResult() {
					@Override
					public void result(String data) {
						try {
							JSONObject json = new JSONObject(data);
							showRzxx = "1".equals(json.optString("show_rzxx"));
							userAgentFlag = "1".equals(json.optString("user_agent"));
							shiMingRenZhengMessage = json.optString("smrz_msg");
							cb.onInitSuccess(json);
						} catch (JSONException e) {
							cb.onInitFailed("-3", "json_error", data);
						}
					}
				});
			}
		});
	}

	public void impLogin() {
		// 没有保存的账号或点了切换账号时进默认登录，否则自动登录
		int code = 9;
		if (switchUserClick || UserDBManager.getInstance().getAllUserInfo() == null) {
			code = 1;
		}
		switchUserClick = false;
		openView(activity, code, new Bundle());
	}

	public void impLogout(String account) {
		impHideUserCenter();
		String sign = DaldaRaMD5.upperCaseMd5(appPrivateKey + "client_id" + appKey + "imei" + getImei()
				+ "username" + account + "version" + getSDKVersion());
		DaldaRaWebApi.getInstance().daldaraLogout(account, appKey, getSDKVersion(), sign, new DaldaRaWebResult() {
			@Override
			public void result(String data) {
				Log.d("kxd", "logout result = " + data);
				daldaraCb.onLogoutSuccess();
			}
		});
	}

	public void impShowUserCenter(final String accessToken) {
		DaldaRaWebApi.getInstance().jhFloatViewPosition(DaldaRaConstants.SERVER_URL_USE + "interface/floatPosition?app_id=" + appId, null, new DaldaRaWebResult() {
			@Override
			public void result(String data) {
				try {
					JSONObject json = new JSONObject(data);
					impHideUserCenter();
					floatDialog = new DaldaRaFloatDialog(activity, json.optInt("x", 1), (float) json.optDouble("y", 0.3));
					floatDialog.setAccessToken(accessToken);
					floatDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void impHideUserCenter() {
		if (floatDialog != null) {
			floatDialog.dismiss();
			floatDialog = null;
		}
	}

	public void impPay(final String orderId, String productName, String productId, String price, String userId,
			String accessToken, String extendInfo, String serverId, String roleId, String roleLevel) {
		String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		String sign = DaldaRaMD5.upperCaseMd5(appPrivateKey + "account" + price + "app_order_id" + orderId
				+ "client_id" + appKey + "product_id" + productId + "user_id" + userId);
		DaldaRaWebApi.getInstance().daldaraCreateOrder(accessToken, userId, productName, productId, price, orderId,
				appName, appKey, serverId, appChannel, "1", extendInfo, extendInfo, sign, activity.getPackageName(),
				roleId, roleLevel, new DaldaRaWebResult() {
					@Override
					public void result(String data) {
						try {
							JSONObject json = new JSONObject(data);
							if (json.has("error")) {
								daldaraCb.onPayFailed("-1", json.getString("error"), data);
								return;
							}
							// 打开支付页面
							Bundle bundle = new Bundle();
							bundle.putString("url", json.getString("pay_url"));
							bundle.putString("order_id", json.getString("order_id"));
							openView(activity, 7, bundle);
						} catch (JSONException e) {
							daldaraCb.onPayFailed("-2", "json_error", data);
						}
					}
				});
	}

	public void createRole(String userid, String roleid, String rolelevel, String serverid) {
		try {
			DaldaRaWebApi.getInstance().daldaraCreateRole(roleData(userid, serverid), logResult("create_role"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void roleLogin(String userid, String roleid, String rolelevel, String serverid) {
		try {
			DaldaRaWebApi.getInstance().daldaraRoleLogin(roleData(userid, serverid), logResult("role_login"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void roleLevelUp(String userid, String roleid, String roleName, String rolelevel, String serverid, String serverName) {
		try {
			JSONObject params = roleData(userid, serverid);
			params.put("level", rolelevel);
			params.put("role_id", roleid);
			params.put("role_name", roleName);
			params.put("server_name", serverName);
			params.put("gamename", activity.getPackageName());
			DaldaRaWebApi.getInstance().daldaraRoleLevelUp(params, logResult("role_level"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject roleData(String userid, String serverid) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("app_id", appId);
		params.put("imei", getImei());
		params.put("channel", appChannel);
		params.put("user_id", userid);
		params.put("gateway", serverid);
		params.put("timestamp", System.currentTimeMillis() / 1000 + "");
		return params;
	}

	private DaldaRaWebResult logResult(final String name) {
		return new DaldaRaWebResult() {
			@Override
			public void result(String data) {
				Log.d("kxd", name + " result = " + data);
			}
		};
	}

	public void showShiMingRenZhengView(Context context, int flag, String accesstoken, DaldaRaSmrzResult cb) {
		daldaraSmrzCb = cb;
		Bundle bundle = new Bundle();
		bundle.putString("DaldaRa_AccessToken", accesstoken);
		bundle.putInt("DaldaRa_Identify_Flag", flag);
		openView(context, 8, bundle);
	}

	// 打开 ContainerActivity 的指定界面
	private void openView(Context context, int code, Bundle bundle) {
		bundle.putInt("FUNCTION_CODE", code);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public void onPause(Activity act) {
		DaldaRaWebApi.getInstance().onPause();
	}

	public void onResume(Activity act) {
		DaldaRaWebApi.getInstance().onResume();
	}

	public void destory(Activity act) {
		impHideUserCenter();
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getAppPrivateKey() {
		return appPrivateKey;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public String getImei() {
		return DeviceInfo.getDeviceId2(activity);
	}

	public DaldaRaCallBack getDaldaRaCb() {
		return daldaraCb;
	}

	public DaldaRaSmrzResult getDaldaRaSmrzCb() {
		return daldaraSmrzCb;
	}

	public boolean getDeviceVerificationFlag() {
		return deviceVerificationFlag;
	}

	public boolean isShowRzxx() {
		return showRzxx;
	}

	public boolean getUserAgentFlag() {
		return userAgentFlag;
	}

	public String getShiMingRenZhengMessage() {
		return shiMingRenZhengMessage;
	}

	public void setSwitchUserClick(boolean click) {
		switchUserClick = click;
	}
}
