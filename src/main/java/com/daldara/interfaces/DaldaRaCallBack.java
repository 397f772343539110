/*
 * Callback contract through which the SDK reports init, login, logout and payment outcomes; each
 * failure passes an error code, a message and the raw response text.
 */
package com.daldara.interfaces;

import org.json.JSONObject;

public interface DaldaRaCallBack {
	public void onInitSuccess(JSONObject result);
	public void onInitFailed(String code, String msg,
			String response);
	public void onLoginSuccess(JSONObject result);
	public void onLoginFailed(String code, String msg,
			String response);
	public void onLogoutSuccess();
	public void onPaySuccess(JSONObject result);
	public void onPayFailed(String code, String msg,
			String response);
	
	
}
