/*
 * Hosts the account centre as a web page loaded from DaldaRaConstants.SERVER_URL_USE, with the
 * access token in the query string, and lets that page call back into native code through a
 * JavaScript bridge named "android". The WebViewClient records on each page start whether the page
 * comes from the server's origin. Each bridge method returns at once unless that flag is set, then
 * continues its work on the UI thread: set the title, log out, switch user, or dial a support
 * number. Dialing may need the CALL_PHONE permission, requested with code 39. The call then goes
 * ahead in onRequestPermissionsResult using the stored PhoneNumber.
 */
package com.daldara.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.IContainerView;
import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaConstants;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUserInfo;
import com.daldara.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DaldaRaUserCenterView implements IContainerView {
	private TextView daldara_user_center_title;
	private WebView daldara_user_center_webView;

	private Button daldara_user_center_bt_back;
	private Button daldara_user_center_bt_close;

	private String accesstoken;

	/**
	 * The one permission requested before dialing; startCallPhone requests it and
	 * onRequestPermissionsResult checks the grant.
	 */
	private String[] permissions = {Manifest.permission.CALL_PHONE};

	/**
	 * Set by startCallPhone so that the number survives until the permission result arrives and
	 * can then be dialed.
	 */
	private String PhoneNumber;

	/**
	 * Written on the UI thread in onPageStarted and read on the JavaScript bridge thread, so
	 * volatile keeps the latest value visible to both.
	 */
	private volatile boolean serverPageLoaded;

	@SuppressLint("NewApi")
	public DaldaRaUserCenterView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_user_center_view", "layout"));

		accesstoken = bundle.getString("DaldaRa_AccessToken");
		Log.d("kxd", "SJHYUserCenterWebView   token = " + accesstoken);

		daldara_user_center_title = (TextView) activity.findViewById(getIdentifier("daldara_user_center_title", "id"));

		daldara_user_center_bt_close = (Button) activity.findViewById(getIdentifier("daldara_user_center_bt_close", "id"));
		daldara_user_center_bt_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});


		daldara_user_center_bt_back = (Button) activity.findViewById(getIdentifier("daldara_user_center_bt_back", "id"));
		daldara_user_center_bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves back only through the WebView's own history; on the first page this does
				// nothing.
				if (daldara_user_center_webView.canGoBack()) {
					daldara_user_center_webView.goBack();
				}
			}
		});

		daldara_user_center_webView = (WebView) activity.findViewById(getIdentifier("daldara_user_center_webview", "id"));

		daldara_user_center_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Reset on every navigation, so after the page leaves the server's origin every
				// bridge method ignores calls until a server page starts again.
				serverPageLoaded = isServerUrl(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i("kxd", "setWebViewClient onPageFinished");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);

				if (url.startsWith("mqqwpa:") || url.startsWith("mqq:") || url.startsWith("mqqapi:")) {
					if (checkAppInstalled(activity, "mqq://")) {
						Log.d("kxd", "QQ installed");
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
						return true;
					} else {
						Log.d("kxd", "QQ not installed");
						Toast.makeText(activity, "请先安装QQ客户端!", Toast.LENGTH_SHORT).show();
					}

				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		daldara_user_center_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
									   JsResult result) {
				Log.i("kxd", "setWebChromeClient onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				Log.i("kxd", "setWebChromeClient onShowCustomView");
			}

			@Override
			public void onHideCustomView() {
				Log.i("kxd", "setWebChromeClient onHideCustomView");
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 JsResult result) {
				Log.i("kxd", "setWebChromeClient onJsAlert");
				return super.onJsAlert(null, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});

		// JavaScript must be on for the bridge below to work; the cache, database and geolocation
		// stores are placed in private app directories.
		WebSettings webSetting = daldara_user_center_webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setSupportMultipleWindows(false);
		webSetting.setAppCacheEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setGeolocationEnabled(true);
		webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
		webSetting.setAppCachePath(this.activity.getDir("appcache", Context.MODE_PRIVATE).getPath());
		webSetting.setDatabasePath(this.activity.getDir("databases", Context.MODE_PRIVATE).getPath());
		webSetting.setGeolocationDatabasePath(this.activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
		webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

		// Exposes this object to page scripts as window.android; only the methods marked
		// @JavascriptInterface can be called.
		daldara_user_center_webView.addJavascriptInterface(this, "android");

		String url = DaldaRaConstants.SERVER_URL_USE + "center/index?access_token=" + accesstoken;
		daldara_user_center_webView.loadUrl(url);
	}

	//检查应用是否被安装
	private boolean checkAppInstalled(Context context, String appurl) {
		// True when some installed activity can handle an ACTION_VIEW intent for the URI, which is
		// how app presence is tested here.
		Uri uri = Uri.parse(appurl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	private boolean isServerUrl(String url) {
		if (url == null) {
			return false;
		}
		// Origin check: scheme and host must match ignoring case, and the ports must be equal.
		// Uri.getPort gives -1 when no port is written, so an explicit default port on one side
		// and none on the other do not match.
		Uri page = Uri.parse(url);
		Uri server = Uri.parse(DaldaRaConstants.SERVER_URL_USE);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(server.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(server.getHost())
				&& page.getPort() == server.getPort();
	}

	@JavascriptInterface
	public void startTitle(final String str) {
		if (!serverPageLoaded) {
			return;
		}
		Log.d("kxd", "title = " + str);
		// Expects JSON such as {"title":"…"}; bad JSON or a missing key is logged and the title is
		// left unchanged.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject(str);
					daldara_user_center_title.setText(object.getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@JavascriptInterface
	public void startLoginOut(String str) {
		if (!serverPageLoaded) {
			return;
		}
		Log.d("kxd", "startLoginOut = " + str);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The host is told about the logout and the user centre is hidden before the
				// stored users are read, and the activity finishes last.
				DaldaRaImp.instance().getDaldaRaCb().onLogoutSuccess();
				DaldaRaImp.instance().impHideUserCenter();

				//退出登录之后，寻找下一个用户显示
				userList = UserDBManager.getInstance().getAllUserInfo();
				if (userList != null && !userList.isEmpty()) {
					// Sorting relies on DaldaRaUserInfo's natural ordering; whichever record sorts
					// first is treated as the next user to show.
					Collections.sort(userList);

					// That user's flags are written back as "1"/"0" strings, with "0" as the
					// second argument. The record goes to the tourist table when isTourist() is
					// true, so the tourist argument is always "1" there and "0" in the normal-user
					// branch.
					firstUserInfo = userList.get(0);

					//如果查询到的用户是游客，更新游客数据
					if (firstUserInfo.isTourist()) {
						//先更新游客列表中的数据
						UserDBManager.getInstance().updateTouristUserInfo(firstUserInfo.getUsername(), "0",
								firstUserInfo.isTourist() ? "1" : "0",
								firstUserInfo.isBind() ? "1" : "0",
								firstUserInfo.isPhone() ? "1" : "0",
								firstUserInfo.isSMRZSuccess() ? "1" : "0");
					} else { //不是游客，更新普通用户数据
						//先更新登录列表中的数据
						UserDBManager.getInstance().updateNormalUserInfo(firstUserInfo.getUsername(), "0",
								firstUserInfo.isTourist() ? "1" : "0",
								firstUserInfo.isBind() ? "1" : "0",
								firstUserInfo.isPhone() ? "1" : "0",
								firstUserInfo.isSMRZSuccess() ? "1" : "0");
					}
				}
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void startSwitchUser(String str) {
		if (!serverPageLoaded) {
			return;
		}
		Log.d("kxd", "startSwitchUser = " + str);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same notification and hiding as logout, but the stored users are left alone and
				// only the switch-user flag is set for DaldaRaImp to act on.
				DaldaRaImp.instance().getDaldaRaCb().onLogoutSuccess();
				DaldaRaImp.instance().impHideUserCenter();
				DaldaRaImp.instance().setSwitchUserClick(true);

				activity.finish();
			}
		});
	}

	private DaldaRaUserInfo firstUserInfo;
	private List<DaldaRaUserInfo> userList;

	@JavascriptInterface
	public void startCallPhone(final String customerPhone) {
		if (!serverPageLoaded) {
			return;
		}
		Log.d("kxd", "startCallPhone = " + customerPhone);
		// 页面在桥接线程调用，弹框须在UI线程
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// optString yields an empty string when "phone" is absent, so the dialog and
					// any later call use an empty number.
					JSONObject obj = new JSONObject(customerPhone);
					PhoneNumber = obj.optString("phone");
					final AlertDialog callDialog = new AlertDialog.Builder(activity).setMessage("即将拨打客服电话:" + obj.optString("phone"))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Without the permission, the call is deferred to
									// onRequestPermissionsResult under code 39; otherwise
									// ACTION_CALL dials directly.
									if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
										ActivityCompat.requestPermissions(activity, permissions, 39);
										Log.d("kxd", "39 1");
									} else {
										Log.d("kxd", "39 2");
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:" + PhoneNumber));
										activity.startActivity(intent);
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).create();
					// The dialog window is made non-focusable and hides navigation before it is
					// shown. The listener below reapplies full-screen flags whenever system UI
					// visibility changes.
					callDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					callDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					callDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(int visibility) {
									// KitKat and later add sticky immersive mode, while older
									// versions fall back to low-profile mode.
									int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
											| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_FULLSCREEN;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
									} else {
										uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
									}

									callDialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
								}
							});
					callDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	protected void hideBottomUIMenu() {
		//隐藏虚拟按键，并且全屏
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
			activity.getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			//for new api versions.
			View decorView = activity.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			decorView.setSystemUiVisibility(uiOptions);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean run = true;
		// Back closes the whole screen rather than stepping through web history, and returns
		// false; every other key returns true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			run = false;
		}
		return run;
	}

	private ContainerActivity activity;

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestory() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("kxd", "39 requestCode = " + requestCode);
		// Only code 39 is handled. If every grant is PERMISSION_GRANTED, the stored PhoneNumber is
		// dialed; an empty grantResults array also counts as granted, because the loop never runs.
		// Any denial shows the warning string resource instead.
		if (requestCode == 39) {
			boolean isAllGranted = true;
			for (int grant : grantResults) {
				Log.d("kxd", "39 grant = " + grantResults);
				if (grant != PackageManager.PERMISSION_GRANTED) {
					isAllGranted = false;
					break;
				}
			}
			if (isAllGranted) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + PhoneNumber));
				activity.startActivity(intent);
			} else {
				Toast.makeText(activity, activity.getResources().getString(getIdentifier("daldara_warning_permission_call_phone", "string")), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public int getIdentifier(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
}
