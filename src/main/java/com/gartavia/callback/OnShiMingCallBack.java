package com.gartavia.callback;

public interface OnShiMingCallBack {
	// "success" 或 "fail"
	public void onShiMingResult(String result);
}
