package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.interfaces.IContainerView;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.utils.DaldaRaImp;
import com.daldara.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：用户协议界面，显示服务端返回的协议内容
 */
public class DaldaRaAgreementView implements IContainerView {

	private ContainerActivity activity;
	private TextView daldara_argeement_title;
	private Button daldara_argeement_close;
	private WebView daldara_argeement_webview;

	public DaldaRaAgreementView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_agreement_view", "layout"));

		daldara_argeement_title = (TextView) activity.findViewById(getIdentifier("daldara_argeement_title", "id"));
		daldara_argeement_close = (Button) activity.findViewById(getIdentifier("daldara_argeement_close", "id"));
		daldara_argeement_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		daldara_argeement_webview = (WebView) activity.findViewById(getIdentifier("daldara_argeement_webview", "id"));

		// 向服务端获取用户协议：{"ok":"1","title":"...","content":"<html>..."}，失败时 {"error":"..."}
		DaldaRaWebApi.getInstance().daldaraUserAgent(DaldaRaImp.instance().getAppId(), new DaldaRaWebResult() {

			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if (json.has("ok")) {
						daldara_argeement_title.setText(json.optString("title"));
						daldara_argeement_webview.loadDataWithBaseURL(null, json.optString("content"), "text/html", "utf-8", null);
					} else {
						Toast.makeText(activity, json.optString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			activity.finish();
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
