package com.gartavia.callback;

import com.gartavia.utils.JuHeUserInfo;

public interface OnLoginCallBack {
	public void onLoginSuccess(JuHeUserInfo userinfo);
	public void onLoginFailed(String errorCode, String errorMsg, String errorExt);
	public void onLogoutSuccess(String msg);
}
