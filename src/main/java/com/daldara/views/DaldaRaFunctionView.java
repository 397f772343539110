package com.daldara.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.daldara.interfaces.IContainerView;
import com.daldara.utils.DaldaRaConstants;
import com.daldara.utils.DaldaRaImp;
import com.daldara.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：支付界面，打开服务端的支付页面，支付结果回调给游戏
 */
public class DaldaRaFunctionView implements IContainerView {

	private ContainerActivity activity;
	private Button daldara_function_bt_close;
	private WebView daldara_function_webView;
	private String orderId;
	// 每笔订单只回调一次支付结果
	private boolean payResultSent = false;

	@SuppressLint("SetJavaScriptEnabled")
	public DaldaRaFunctionView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_function_view", "layout"));

		orderId = bundle.getString("order_id");

		// 未支付关闭即支付失败
		daldara_function_bt_close = (Button) activity.findViewById(getIdentifier("daldara_function_bt_close", "id"));
		daldara_function_bt_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelPay();
			}
		});

		daldara_function_webView = (WebView) activity.findViewById(getIdentifier("daldara_function_webview", "id"));
		WebSettings webSetting = daldara_function_webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		daldara_function_webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);
				// 支付页面结束时跳转到 pay/result?order_id=..&status=..
				if (url.startsWith(DaldaRaConstants.SERVER_URL_USE + "pay/result")) {
					Uri uri = Uri.parse(url);
					payResult(uri.getQueryParameter("order_id"), uri.getQueryParameter("status"), url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		daldara_function_webView.loadUrl(bundle.getString("url"));
	}

	// 支付页面返回的结果：status 为 1 时支付成功
	private void payResult(String resultOrderId, String status, String url) {
		if (!payResultSent) {
			payResultSent = true;
			if ("1".equals(status)) {
				try {
					JSONObject json = new JSONObject();
					json.put("order_id", resultOrderId);
					DaldaRaImp.instance().getDaldaRaCb().onPaySuccess(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DaldaRaImp.instance().getDaldaRaCb().onPayFailed(status, "pay failed", url);
			}
		}
		activity.finish();
	}

	// 用户关闭支付界面
	private void cancelPay() {
		if (!payResultSent) {
			payResultSent = true;
			DaldaRaImp.instance().getDaldaRaCb().onPayFailed("-1", "cancel", orderId);
		}
		activity.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			cancelPay();
			return false;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestory() {
		// nothing to do
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent intent) {
		// nothing to do
	}

	@Override
	public void onResume() {
		// nothing to do
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// nothing to do
	}

	@Override
	public int getIdentifier(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
}
