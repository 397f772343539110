package com.gartavia.callback;

public interface OnLogoutCallBack {
	public void onLogoutSuccess(String result);
	public void onLogoutFailed(String result);
}
