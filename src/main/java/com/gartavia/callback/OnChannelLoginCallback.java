package com.gartavia.callback;

import com.gartavia.utils.ChannelUserInfo;

public interface OnChannelLoginCallback {
	public void onLoginSuccess(ChannelUserInfo userinfo);
	public void onLoginFailed(String errorCode, String errorMsg, String errorExt);
	public void onLogoutSuccess(String msg);
}
