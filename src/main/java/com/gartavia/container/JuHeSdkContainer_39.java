/*
 * Adapts the game-side container interface to DaldaRaSdk and also reports purchase and register
 * events to GDTAction and TurboAgent. doChannelInit registers a single DaldaRaCallBack whose
 * methods report results through the login and pay callbacks, which doChannelLogin and
 * doChannelPay store in fields. A successful login stores the user id, token and name. Pay,
 * logout, the user-center float, role reports and real-name verification all read these fields
 * later. Role and server ids from doChannelSubmitGameData are kept for the next pay call. Init
 * should therefore come first, then login, and then role data and payment.
 */
package com.gartavia.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.qq.gdt.action.GDTAction;
import com.daldara.interfaces.DaldaRaCallBack;
import com.daldara.interfaces.DaldaRaSmrzResult;
import com.daldara.sdk.DaldaRaSdk;
import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.utils.ChannelUserInfo;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeXmlTools;

import org.json.JSONException;
import org.json.JSONObject;

public class JuHeSdkContainer_39 implements IContainer {

	private Activity activity;
	private boolean isLandScape = false;
	/**
	 * Token from the last successful login, passed to the user center, payment and real-name
	 * verification.
	 */
	private String accesstokenString;
	private String userid_39;
	private String username_39;
	/**
	 * Price and order id of the latest doChannelPay call, read back when onPaySuccess fires.
	 */
	private String juhe_price;
	private String juhe_orderId;
	/**
	 * Role and server from the latest doChannelSubmitGameData call, forwarded with each payment.
	 */
	private String role_id;
	private String role_level;
	private String server_id;
	/**
	 * Set by doChannelLogin and doChannelPay; the SDK callback registered in doChannelInit reports
	 * through them.
	 */
	private OnChannelLoginCallback lcb;
	private OnPayCallBack pcb;
	
	@Override
	public String getChannelSdkVersion() {
		return DaldaRaSdk.getSDKVersion();
	}

	@Override
	public void doChannelInit(Activity activity, final OnInitCallBack icb) {
		this.activity = activity;
		Log.d("kxd", "do 39 init");
		DaldaRaSdk.init(activity, new DaldaRaCallBack() {
			@Override
			public void onPaySuccess(JSONObject info) {
				Log.d("kxd", "onPaySuccess");
				pcb.onPaySuccess(info.toString());
				JSONObject actionParam = new JSONObject();
				try {
					// Appends "00" to the stored price string, so a price of "6" is reported as
					// "600".
					actionParam.put("price", juhe_price+"00");
					actionParam.put("value", juhe_price+"00");
					actionParam.put("ordernum", juhe_orderId);
					actionParam.put("userid", userid_39);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				GDTAction.logAction("PURCHASE", actionParam);
				
				// TurboAgent receives the price parsed as a number, so "6" becomes 6.0.
				TurboAgent.onPay(Double.parseDouble(juhe_price));
			}

			@Override
			public void onPayFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d("kxd", "onPayFailed");
				// The SDK's extra error text is dropped and an empty string is passed on.
				pcb.onPayFailed(errorCode, errorMsg, "");
			}

			@Override
			public void onLogoutSuccess() {
				Log.d("kxd", "onLogoutSuccess");
				// Logout results go to the login callback, so a login must have set lcb first.
				lcb.onLogoutSuccess("logout success");
				doChannelHideFloat();
			}

			@Override
			public void onLoginSuccess(JSONObject info) {
				Log.d("kxd", "onLoginSuccess-------");
				try {
					// If any of the three keys is missing, getString throws, the exception is only
					// printed, and lcb is not notified.
					userid_39 = info.getString("userid");
					accesstokenString = info.getString("accesstoken");
					username_39 = info.getString("username");
					ChannelUserInfo userinfo = new ChannelUserInfo();
					userinfo.setChannel_deviceid("39sdk");
					userinfo.setChannel_token(accesstokenString);
					userinfo.setChannel_userid(userid_39);
					userinfo.setChannel_username(username_39);
					lcb.onLoginSuccess(userinfo);
					// Hiding and then showing the float reopens the user center with the new
					// token.
					doChannelHideFloat();
					doChannelShowFloat();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoginFailed(String errorCode, String errorMsg, String errorExt) {
				Log.d("kxd", "onLoginFailed");
				// The SDK's message and extra are replaced by fixed text and "-1"; only the error
				// code is passed through.
				lcb.onLoginFailed(errorCode, "39sdk login failed", "-1");

			}

			@Override
			public void onInitSuccess(JSONObject info) {
				Log.d("kxd", "onInitSuccess-------");
				icb.onInitSuccess(null);
			}

			@Override
			public void onInitFailed(String status, String msg, String ext) {
				Log.d("kxd", "onInitFailed-------");
				icb.onInitFailed(status, msg, "");
			}

		});

		/** ks init start**/
		String APP_ID = JuHeXmlTools.readXmlMsg(activity, "channel_config.xml", "Channel_Ks_APPID");
		// TurboAgent's app id and name come from channel_config.xml in the app's resources.
		String APP_NAME = JuHeXmlTools.readXmlMsg(activity, "channel_config.xml", "Channel_Ks_APPName");
		TurboAgent.init(
				TurboConfig.TurboConfigBuilder.create(activity)
						.setAppId(APP_ID) // 平台注册后得到的用户appId
						.setAppName(APP_NAME) // 平台注册后得到的用户appName
						.setAppChannel("kuaishou") // 用户渠道名称
						.setOAIDProxy(new OAIDProxy() {
							@Override
							public String getOAID() {
								return "";
							}
						}).setEnableDebug(true).build());
		/** ks init end**/

	}

	@Override
	public void doChannelLogin(OnChannelLoginCallback lcb) {
		Log.d("kxd", "do 39 login");
		this.lcb = lcb;
		DaldaRaSdk.login();
	}

	@Override
	public void doChannelSwitchAccount(OnLogoutCallBack logoutcb) {
		// Same call as logout; the result arrives through onLogoutSuccess in the init callback.
		DaldaRaSdk.logout(userid_39);
	}
	
	@Override
	public void doChannelLogout(OnLogoutCallBack logoutcb) {
		Log.d("kxd", "do 39 logout");
		DaldaRaSdk.logout(userid_39);
	}

	@Override
	public void doChannelShowGameCenter() {
		
	}

	@Override
	public void doChannelShowFloat() {
		Log.d("kxd", "do 39 ShowFloat");
		DaldaRaSdk.showUserCenter(accesstokenString);
		
	}

	@Override
	public void doChannelShowFloat(Activity activity) {
		Log.d("kxd", "do 39 ShowFloat");
		DaldaRaSdk.showUserCenter(accesstokenString);
		
	}

	@Override
	public void doChannelHideFloat() {
		Log.d("kxd", "do 39 HideFloat");
		DaldaRaSdk.hideUserCenter();
		
	}

	@Override
	public void doChannelPay(JuHePayInfo juhe_payinfo,OnPayCallBack pcb) {
		Log.d("kxd", "do 39 Pay");
		this.pcb = pcb;
		
		// The order id is sent both as the bill number and as the extra info.
		String billno = juhe_payinfo.getJuHeOrderId();
		String product_name = juhe_payinfo.getProductName();
		String product_id = juhe_payinfo.getProductId();
		String amount = juhe_payinfo.getProductPrice();
		String extraInfo = juhe_payinfo.getJuHeOrderId();
		juhe_price = amount;
		juhe_orderId = billno;
		// Uses the user id and token from login and the role and server ids from the last role
		// report.
		DaldaRaSdk.daldaraPay(billno, product_name, product_id, amount, userid_39,
				accesstokenString, extraInfo, server_id, role_id, role_level);
	}

	@Override
	public void doChannelSubmitGameData(JuHeGameData gamedata,String data_type) {
		Log.d("kxd", "do 39 SubmitGameData " + data_type);
		// Role and server fields are updated for every data type, even one matched by no branch
		// below.
		role_id = gamedata.getRoleId();
		role_level = gamedata.getRoleLevel() ;
		server_id = gamedata.getServerId();
		// Only role creation is also reported to GDTAction as REGISTER and to TurboAgent.
		if(data_type.equals(JuHeConstants.JUHE_DATA_CREATE_ROLE)){
			DaldaRaSdk.createRole(userid_39, role_id, role_level, server_id);
			JSONObject actionParam = new JSONObject();
			try {
				actionParam.put("userid", userid_39);
				actionParam.put("serverid", gamedata.getServerId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GDTAction.logAction("REGISTER", actionParam);
			
			TurboAgent.onRegister();
		}else if(data_type.equals(JuHeConstants.JUHE_DATA_ROLE_LEVELUP)){
			DaldaRaSdk.roleLevelUp(userid_39, role_id, gamedata.getRoleName(), role_level, server_id, gamedata.getServerName());		
		}else if(data_type.equals(JuHeConstants.JUHE_DATA_ROLE_LOGIN)){
			DaldaRaSdk.roleLogin(userid_39, role_id, role_level, server_id);	
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public void onBackPressed(Activity activity) {
		
	}

	@Override
	public void onDestroy(Activity activity) {
		// The pause, resume and destroy events are forwarded to the SDK; pause and resume also go
		// to TurboAgent's page tracking.
		DaldaRaSdk.onDestory(activity);
	}

	@Override
	public void onPause(Activity activity) {
		TurboAgent.onPagePause(activity);
		DaldaRaSdk.onPause(activity);
	}

	@Override
	public void onRestart(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {
		TurboAgent.onPageResume(activity);
		DaldaRaSdk.onResume(activity);
	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onCreate(Activity activity) {
		// Keeps the activity for the exit dialog and for real-name verification.
		this.activity = activity;		
	}

	@Override
	public void doChannelAppExit(final OnAppExitCallBack exit) {
		// Without an activity from doChannelInit or onCreate, no dialog is shown and the game
		// handles the exit through GameExit.
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("结束游戏");
			builder.setMessage("确认现在结束游戏吗？");
			// The positive button only closes the dialog, so play goes on.
			builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setNegativeButton("确认结束", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming notifies the game first, then finishes the activity and ends the
					// process.
					exit.ChannelSDKExit();
					 activity.finish();
					 android.os.Process.killProcess(android.os.Process.myPid());  
		             System.exit(0); 
				}
			});
			builder.setCancelable(true);
			builder.show();
		} else{
			exit.GameExit();
		}

	}

	@Override
	public void doChannelShiMing(final int flag , final OnShiMingCallBack smcb) {
		DaldaRaSdk.showShiMingRenZhengView(activity, flag, accesstokenString,new DaldaRaSmrzResult() {		
			@Override
			public void onSuccess(String result) {
				Log.d("kxd", "ShiMing onSuccess");
				// Flags 1 and 3 treat a passed verification as a finished login and report the
				// stored user info. Flags 2 and 4 report the result string through smcb. Any other
				// flag reports nothing.
				if(flag == 1){
					ChannelUserInfo userinfo = new ChannelUserInfo();
					userinfo.setChannel_deviceid("39sdk");
					userinfo.setChannel_token(accesstokenString);
					userinfo.setChannel_userid(userid_39);
					userinfo.setChannel_username(username_39);
					lcb.onLoginSuccess(userinfo);
					doChannelHideFloat();
					doChannelShowFloat();
				}else if(flag == 2){
					smcb.onShiMingResult("success");
				}else if(flag == 3){
					ChannelUserInfo userinfo = new ChannelUserInfo();
					userinfo.setChannel_deviceid("39sdk");
					userinfo.setChannel_token(accesstokenString);
					userinfo.setChannel_userid(userid_39);
					userinfo.setChannel_username(username_39);
					lcb.onLoginSuccess(userinfo);
					doChannelHideFloat();
					doChannelShowFloat();
				}else if(flag == 4){
					smcb.onShiMingResult("success");
				}
				
			}			
			@Override
			public void onFailed(int code) {
				Log.d("kxd", "ShiMing onFailed");
				// On failure, flags 1 and 3 send a login failure with code "1", and flags 2 and 4
				// send "fail".
				if(flag == 1){
					lcb.onLoginFailed("1", "实名认证失败", "-1");
				}else if(flag == 2){
					smcb.onShiMingResult("fail");
				}else if(flag == 3){
					lcb.onLoginFailed("1", "实名认证失败", "-1");
				}else if(flag == 4){
					smcb.onShiMingResult("fail");
				}				
			}
		});
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("kxd", "channel onRequestPermissionsResult");
	}

}
