/*
 * Shows a password-recovery web page in a WebView inside the container activity and connects page
 * actions to native screens. The constructor looks up the layout and views by resource name, wires
 * the close and back buttons, loads the page, installs clients that send messaging-app and tel:
 * links to outside apps, and exposes this object to page script. Script calls startTitle to change
 * the header text and startCallPhone to confirm a direct call. The number is kept in PhoneNumber
 * so that onRequestPermissionsResult can place the call once CALL_PHONE is granted under request
 * code 39.
 */
package com.daldara.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.daldara.utils.DaldaRaConstants;
import com.daldara.views.activitys.ContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class DaldaRaFindPwdView implements IContainerView {
	
	/**
	 * Owning activity; every view, resource lookup, dialog and started intent goes through it.
	 */
	private ContainerActivity activity;
	private TextView daldara_find_pwd_title;
	private Button daldara_find_pwd_close;
	private Button daldara_find_pwd_bt_back;
	private WebView daldara_find_pwd_webView;
	
	/**
	 * Single-entry array: the permission check reads index 0 and the whole array is passed to
	 * requestPermissions.
	 */
	private String[] permissions = {android.Manifest.permission.CALL_PHONE};
	/**
	 * Number from the latest startCallPhone call, read later by the dialog's confirm button and by
	 * onRequestPermissionsResult, so a second call before the grant arrives replaces the number
	 * that gets dialled.
	 */
	private String PhoneNumber;
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public DaldaRaFindPwdView(ContainerActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		
		// Resources are found by name at runtime in the activity's package, not through generated
		// R ids.
		activity.setContentView(getIdentifier("daldara_find_pwd_view", "layout"));
		daldara_find_pwd_title = (TextView)activity.findViewById(getIdentifier("daldara_find_pwd_title", "id"));
		daldara_find_pwd_close = (Button)activity.findViewById(getIdentifier("daldara_find_pwd_close", "id"));
		daldara_find_pwd_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		daldara_find_pwd_bt_back = (Button)activity.findViewById(getIdentifier("daldara_find_pwd_bt_back", "id"));
		// Only steps back in the WebView's own history; with no history a press does nothing.
		daldara_find_pwd_bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(daldara_find_pwd_webView.canGoBack())
				{
					daldara_find_pwd_webView.goBack();
				}
			}
		});
		// Assigned after the back listener is built; the listener reads the field at click time,
		// so this order is fine.
		daldara_find_pwd_webView = (WebView)activity.findViewById(getIdentifier("daldara_find_pwd_webview", "id"));
		
		daldara_find_pwd_webView.getSettings().setJavaScriptEnabled(true);
		daldara_find_pwd_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允许通过js打开新窗口
		daldara_find_pwd_webView.getSettings().setSupportMultipleWindows(true);
		
		// Plain clients that the subclassed clients set further down replace.
		daldara_find_pwd_webView.setWebViewClient(new WebViewClient());
		daldara_find_pwd_webView.setWebChromeClient(new WebChromeClient());
		
		// The page address is the configured server base followed by "center/forgetpassword".
		daldara_find_pwd_webView.loadUrl(DaldaRaConstants.SERVER_URL_USE + "center/forgetpassword");
		daldara_find_pwd_webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i("kxd", "setWebViewClient onPageFinished");
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean parsedUrl =true;

                Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading == url : " + url);

                if (url.startsWith("mqqwpa:")||url.startsWith("mqq:")||url.startsWith("mqqapi:")) {

                    if (checkAppInstalled(activity, "mqq://")) {
                        Log.d("kxd", "QQ installed");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        return parsedUrl;

                    } else {
                        Log.d("kxd", "QQ not installed");
                        Toast.makeText(activity, "请先安装QQ客户端!", Toast.LENGTH_SHORT).show();
                    }

                }

                // ACTION_DIAL only opens the dialer, so it needs no permission, unlike the
                // ACTION_CALL used by startCallPhone.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                } else {
                    parsedUrl = super.shouldOverrideUrlLoading(view, url);
                }

                return parsedUrl;
            }
		});
		
		daldara_find_pwd_webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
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
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.i("kxd", "setWebChromeClient onJsAlert");
				return super.onJsAlert(null, url, message, result);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		
		
		// Second settings pass, applied after the first, so its values win. For example, multiple
		// windows ends up disabled. Cache, database and geolocation data go to private app
		// directories.
		WebSettings webSetting = daldara_find_pwd_webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);//允许通过js打开新窗口
		webSetting.setAllowFileAccess(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setSupportMultipleWindows(false);//多窗口
		webSetting.setAppCacheEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setGeolocationEnabled(true);
		// Long.MAX_VALUE removes the app-cache size limit.
		webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
		webSetting.setAppCachePath(this.activity.getDir("appcache", Context.MODE_PRIVATE).getPath());
		webSetting.setDatabasePath(this.activity.getDir("databases", Context.MODE_PRIVATE).getPath());
		webSetting.setGeolocationDatabasePath(this.activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());
		webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		
		// Page script reaches this object as "android"; on API 17 and above only the methods
		// annotated @JavascriptInterface are callable.
		daldara_find_pwd_webView.addJavascriptInterface(this, "android");
		
	}
	
	/**
	 * Expects JSON such as {"title":"Reset"}. Malformed JSON or a missing "title" key throws
	 * JSONException, which is printed, and the title stays as it was. The work is posted to the UI
	 * thread because views may only be changed there.
	 */
	@JavascriptInterface
	public void startTitle(final String str)
	{
		Log.d("kxd", "title = " + str);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					JSONObject json = new JSONObject(str);
					daldara_find_pwd_title.setText(json.getString("title"));
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Expects JSON such as {"phone":"12345"}. optString returns "" for a missing key, so the
	 * dialog still appears with an empty number.
	 */
	@JavascriptInterface
	public void startCallPhone(final String str)
	{
		Log.d("kxd", "startCallPhone = " + str);
		// 页面在桥接线程调用，弹框须在UI线程
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					JSONObject json = new JSONObject(str);
					PhoneNumber = json.optString("phone");
					final AlertDialog callDialog = new AlertDialog.Builder(activity)
					.setMessage("即将拨打客服电话:"+json.optString("phone"))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
					
							// Without CALL_PHONE, this asks for it with code 39 and stops;
							// onRequestPermissionsResult finishes the call. With the permission,
							// ACTION_CALL dials at once without opening the dialer.
							if(ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(activity, permissions, 39);
								Log.d("kxd", "39 1");
							}
							else
							{
								Log.d("kxd", "39 2");
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + PhoneNumber));
								activity.startActivity(intent);
							}
					
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
					
						}
					}).create();
					// Set before show() so the dialog window never takes input focus from the
					// activity window.
					callDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					callDialog.show();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				// Runs whether or not the JSON parsed.
				hideBottomUIMenu();
			}
		});
	}
	

	/**
	 * On API 19 and above, hides the status and navigation bars in immersive mode, and the layout
	 * flags let content fill the space the bars used. API 11 and below get no change.
	 */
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
							| View.SYSTEM_UI_FLAG_IMMERSIVE
							;

			decorView.setSystemUiVisibility(uiOptions);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

    /**
     * True when some activity resolves an ACTION_VIEW intent for the URI, meaning an app is
     * registered for that scheme.
     */
    private boolean checkAppInstalled(Context context, String urlString) {
        Uri uri = Uri.parse(urlString);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = context.getPackageManager();
        ComponentName mComponentName = mIntent.resolveActivity(pm);
        boolean isInstall = false;
        if (mComponentName != null) { // 说明系统中存在这个activity

            isInstall = true;
        }

        return isInstall;
    }

	@Override
	public void onDestory() {
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.e("kxd", "39 requestCode = " + requestCode);
		// 39 matches the code passed to requestPermissions in startCallPhone. Any denied entry
		// stops the call and shows the warning string instead.
		if(requestCode == 39)
		{
			boolean success = true;
			for(int g : grantResults){
				Log.d("kxd", "39 grant = " + grantResults);
				if(g != PackageManager.PERMISSION_GRANTED){
					success = false;
					break;
				}
			}
			if(success)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + PhoneNumber));
				activity.startActivity(intent);
			}
			else
			{
				Toast.makeText(activity, activity.getResources().getString(getIdentifier("daldara_warning_permission_call_phone", "string")), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public boolean onBackPressed() {
		// Always true; back-key handling for this view is done in onKeyDown.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity and returns false; every other key returns true.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			activity.finish();
			return false;
		}
		return true;
	}

	@Override
	public int getIdentifier(String name, String defType) {
		// Resources.getIdentifier returns 0 when no resource of that name and type exists in the
		// package.
		return activity.getResources().getIdentifier(name, defType, activity.getPackageName());
	}

}
