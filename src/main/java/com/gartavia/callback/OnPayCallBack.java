package com.gartavia.callback;

public interface OnPayCallBack {
	public void onPaySuccess(String result);
	public void onPayFailed(String errorCode, String errorMsg, String errorExt);
}
