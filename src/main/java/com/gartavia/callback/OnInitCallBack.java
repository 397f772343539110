package com.gartavia.callback;

import org.json.JSONObject;

public interface OnInitCallBack {
	public void onInitSuccess(JSONObject info);
	public void onInitFailed(String errorCode, String errorMsg, String errorExt);
}
