/*
 * Static facade that forwards host-app calls to one shared DaldaRaImp instance. init must run
 * first: it saves the activity, sets up the HTTPS URLs and creates or reuses the instance. Every
 * other method checks for the instance and does nothing without it, so calls made before init are
 * dropped without any error.
 */
package com.daldara.sdk;

import android.app.Activity;
import android.content.Context;

import com.daldara.interfaces.DaldaRaCallBack;
import com.daldara.interfaces.DaldaRaSmrzResult;
import com.daldara.utils.DaldaRaConstants;
import com.daldara.utils.DaldaRaImp;

public class DaldaRaSdk {
	/**
	 * Public and shared by all callers; stays null until init runs.
	 */
	public static DaldaRaImp imp;
	private static Activity activity;

	public static void onPause(Activity act) {
		if (imp != null)
			imp.onPause(act);
	}

	public static void onResume(Activity act) {
		if (imp != null)
			imp.onResume(act);
	}

	/**
	 * Forwards to destory but leaves imp set, so later calls still reach the same instance.
	 */
	public static void onDestory(Activity act) {
		if (imp != null)
			imp.destory(act);
	}

	// Returns "0" until the SDK has been initialized
	public static String getSDKVersion() {
		if (imp != null) {
			return imp.getSDKVersion();
		}else {
			return "0";
		}
	}
	public static void init(Activity act,DaldaRaCallBack cb) {
		activity = act;
		// Runs on every init call, including repeat calls.
		DaldaRaConstants.initHttpsUrl(act);
		// A second init reuses the existing instance and calls impInit again with the new activity
		// and callback.
		if (imp == null) {
			imp = new DaldaRaImp();
		}
		imp.impInit(act,cb);

	}

	public static void login() {
		if (imp != null)
			imp.impLogin();
	}

	public static void logout(String arg) {
		if (imp != null)
			imp.impLogout(arg);
	}

	public static void showUserCenter(String arg) {
		if (imp != null) {
			imp.impShowUserCenter(arg);
			
		}
	}
	public static void hideUserCenter() {
		if (imp != null) {
			imp.impHideUserCenter();
			
		}
	}
	public static void daldaraPay(
			String orderId,
	        String productName,
	        String productId,
	        String price,
	        String daldaraUserId,
	        String daldaraAccessToken,
	        String extendInfo,
	        String serverId,
	        String roleId,
	        String roleLevel) {
		// All ten values are passed through as strings in the same order, with no checks here.
		if (imp != null) imp.impPay(
				orderId,productName,productId,price,daldaraUserId,daldaraAccessToken,extendInfo,serverId,roleId,roleLevel);
	}
	public static void createRole(String userid, String roleid, String rolelevel, String serverid){
		if(imp != null) imp.createRole(userid, roleid, rolelevel, serverid);
	}
	public static void roleLogin(String userid, String roleid, String rolelevel, String serverid){
		if(imp != null) imp.roleLogin(userid, roleid, rolelevel, serverid);
	}
	public static void roleLevelUp(String userid, String roleid, String roleName, String rolelevel, String serverid, String serverName){
		if(imp != null) imp.roleLevelUp(userid, roleid, roleName, rolelevel, serverid, serverName);
	}
	public static void showShiMingRenZhengView(Context context,int flag,String accesstoken,DaldaRaSmrzResult cb) {
		if (imp != null) {
			imp.showShiMingRenZhengView(context,flag,accesstoken,cb);

		}
	}



}
