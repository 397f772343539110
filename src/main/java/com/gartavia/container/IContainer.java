package com.gartavia.container;

import android.app.Activity;
import android.content.Intent;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.callback.OnShiMingCallBack;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

/** 渠道容器：聚合SDK经由它调用渠道SDK */
public interface IContainer {
	public String getChannelSdkVersion();
	public void doChannelInit(Activity activity, OnInitCallBack icb);
	public void doChannelLogin(OnChannelLoginCallback lcb);
	public void doChannelSwitchAccount(OnLogoutCallBack logoutcb);
	public void doChannelLogout(OnLogoutCallBack logoutcb);
	public void doChannelShowGameCenter();
	public void doChannelShowFloat();
	public void doChannelShowFloat(Activity activity);
	public void doChannelHideFloat();
	public void doChannelPay(JuHePayInfo juhe_payinfo, OnPayCallBack pcb);
	public void doChannelSubmitGameData(JuHeGameData gamedata, String data_type);
	public void doChannelAppExit(OnAppExitCallBack exit);
	// flag 1-4：实名认证类型
	public void doChannelShiMing(int flag, OnShiMingCallBack smcb);
	public void onCreate(Activity activity);
	public void onStart(Activity activity);
	public void onRestart(Activity activity);
	public void onResume(Activity activity);
	public void onPause(Activity activity);
	public void onStop(Activity activity);
	public void onDestroy(Activity activity);
	public void onBackPressed(Activity activity);
	public void onNewIntent(Intent intent);
	public void onActivityResult(int requestCode, int responseCode, Intent intent);
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
