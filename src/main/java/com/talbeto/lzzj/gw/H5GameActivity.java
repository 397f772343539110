/*
 * Hosts an HTML5 game in a full-screen WebView and connects it to the JuHeSdk singleton for init,
 * login, logout, role reports, payment and exit. onCreate shows a waiting dialog, hands the
 * activity to the SDK, sets up the WebView and starts SDK init. A successful init fills device and
 * config fields and, two seconds later, dismisses the dialog and starts login. A successful login
 * builds the game URL from those fields and loads it, and page script then calls back through the
 * methods exposed under the name android. Role fields saved by the role reports are copied into
 * each later payment, and lifecycle callbacks are passed on to the SDK.
 */
package com.talbeto.lzzj.gw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.h5games.utils.H5GameApi;
import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLoginCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.juhesdk.JuHeSdk;
import com.gartavia.utils.JuHeConstants;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;
import com.gartavia.utils.JuHeUserInfo;
import com.gartavia.utils.JuHeXmlTools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class H5GameActivity extends Activity {
	/**等待弹框*/
	public ProgressDialog mAutoLoginWaitingDlg = null;
	private WebView mWebView;
	private ProgressBar myProgressBar;
	private ProgressBar myProgressBar1;
	/**
	 * Stays empty until onLoginSuccess builds it, and is rebuilt on every later login.
	 */
	private String game_url = "";//游戏地址
	private String HTML5_APPID = "";//游戏APPID
	private String gamename = "";//游戏包名
	/**
	 * Stays empty when reading the device id throws SecurityException, and then goes into the game
	 * URL empty.
	 */
	private String imei = "";//设备IMEI
	private String version = "";//应用版本名
	private String juhe_channel_id = "";//聚合渠道ID
	private String juhe_appid = "";//聚合APPID
	private String juhe_user_id = "";//聚合用户UID
	private String juhe_accesstoken = "";//聚合TOKEN
	
	private String juhe_packageid = "";//包ID
	/**
	 * Filled from the init info's "serverid" key and sent as the type query parameter of the game
	 * URL.
	 */
	private String juhe_type = "";
	
	/**
	 * Role fields are overwritten by startCreate, startLogin and startLevel and read by startPay;
	 * they stay empty until one of those runs.
	 */
	private String roleid = "";
	private String rolename = "";
	private String serverid = "";
	private String servername = "";
	private String rolelevel = "";
	
	/**
	 * Payment fields are overwritten on each startPay call.
	 */
	private String productname = "";
	private String orderid = "";
	private String price = "";
	private String product_id = "";
	private String product_extends = "";
	/**
	 * Set at each login to the user id followed by the login time in seconds, for example user
	 * "u7" at second 1000 gives "u71000"; reports sent before the first login carry it empty.
	 */
	private String clickId = "";//点击ID
	
	/**
	 * Holds a value only between onPause and the next onResume, and onResume uses that to decide
	 * whether audio focus must be released.
	 */
	AudioManager audioManager; //系统音频管理.
	OnAudioFocusChangeListener listener; //音频管理回调监听.
	
	
	/**
	 * @desc 隐藏底部虚拟按键
	 * @return void
	 */
	@SuppressLint("NewApi")
	protected void hideBottomUIMenu() {  
	    // API levels 12 to 18 can only hide the navigation bar, and levels 11 and below are left
	    // as they are.
	    if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api  
	        View v = this.getWindow().getDecorView();  
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  
	    } else if (Build.VERSION.SDK_INT >= 19) {  
	        //for new api versions.  
	        View decorView = getWindow().getDecorView();  
	        // Plain immersive mode lets the bars come back after a user swipe, so this method is
	        // called again from onResume and whenever the waiting dialog is shown or dismissed.
	        int uiOptions =  View.SYSTEM_UI_FLAG_IMMERSIVE  
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
	                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
	                | View.SYSTEM_UI_FLAG_FULLSCREEN  
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;  
	        decorView.setSystemUiVisibility(uiOptions);  
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);  
	    }  
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 背景透明
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// 软键盘默认隐藏，弹出时调整布局
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The layout must be set before initWebView, which looks up its views by id.
		setContentView(R.layout.main);
		
		// Order matters: the SDK gets the activity before init starts, and the WebView and
		// progress bars exist before doSdkInit can lead to a login that uses them.
		startWaiting();
		JuHeSdk.getInstance().onCreate(this);
		initWebView();
		doSdkInit();
	}
	
	@Override  
    public void onBackPressed() {  
		// The SDK chooses the exit path: GameExit leads to this activity's own confirmation
		// dialog, ChannelSDKExit closes at once.
		JuHeSdk.getInstance().doJuHeAppExit(new OnAppExitCallBack() {
			
			@Override
			public void GameExit() {
				Log.d("kxd", "GameExit");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(H5GameActivity.this);
				builder.setTitle("退出游戏");
				builder.setMessage("确认现在退出游戏吗？");
				// The positive button only closes the dialog, so the game keeps running; the
				// negative button ends the process.
				builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				builder.setNegativeButton("确认退出", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						H5GameActivity.this.finish();
						// finish alone would leave the process running, so it is killed and the VM
						// exited straight away.
						android.os.Process.killProcess(android.os.Process.myPid());
			            System.exit(0);
					}
				});
				
				builder.setCancelable(true);
				builder.show();
			}
			
			@Override
			public void ChannelSDKExit() {
				H5GameActivity.this.finish();
				// The one-second delay gives the finishing activity time to run its teardown
				// callbacks, which pass on to the SDK, before the process is killed.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
			            System.exit(0);
					}
				}, 1000);
			}
		});
    }
	
	@SuppressLint("NewApi")
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.forum_context);
		myProgressBar = (ProgressBar) findViewById(R.id.my_progress);
		myProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		
		// 处理各种通知和请求事件
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("kxd", "setWebViewClient shouldOverrideUrlLoading url = " + url);
				// 只在游戏域名内跳转，其它页面不加载（页面可调用android接口）
				return !url.startsWith("https://gamehub.example/");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// 地址中含token，不写入日志
				Log.i("kxd", "setWebViewClient onPageFinished");
				
				// Each of the three reporting calls fills a different one of the last three slots
				// with the current time in seconds and puts "0" in the others: login fills the
				// first, page finish the second and OnLoad the third. This one runs again on every
				// page that finishes.
				JuHeSdk.getInstance().doJuHeSendH5LoadingData(H5GameActivity.this, clickId, "0", "0", 
						System.currentTimeMillis()/1000 + "");
			}
		});
		
		// 辅助WebView处理Javascript的对话框,网站图标,网站标题,加载进度等
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				Log.i("kxd", "setWebChromeClient onJsConfirm");
				
				// Only logs and then leaves the confirm dialog to the default handling.
				return super.onJsConfirm(view, url, message, result);
			}
			
			@Override
			public void onShowCustomView(View view, 
					CustomViewCallback customViewCallback) {
				Log.i("kxd", "setWebChromeClient onShowCustomView");
			}
			
			@Override
			public void onHideCustomView() {
				Log.i("kxd", "setWebChromeClient onHideCustomView");
			}
			
			// 处理javascript中的alert
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.i("kxd", "setWebChromeClient onJsAlert");
				
				return super.onJsAlert(null, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				// All three branches set the bar's progress; only 100 hides both bars, while 0 and
				// values in between both show them and differ only in the log text.
				if(newProgress == 100){
					//网页加载完成，隐藏进度条
					Log.d("kxd", "网页加载完成" + newProgress);
					myProgressBar.setProgress(newProgress);
					myProgressBar.setVisibility(View.INVISIBLE);
					myProgressBar1.setVisibility(View.INVISIBLE);
				}else if(newProgress == 0){
					//在开始加载网页时会回调这个方法
					Log.d("kxd", "开始加载" + newProgress);
					myProgressBar.setProgress(newProgress);
					myProgressBar.setVisibility(View.VISIBLE);
					myProgressBar1.setVisibility(View.VISIBLE);
				}else{
					//加载中
					Log.d("kxd", "加载中" + newProgress);
					myProgressBar.setProgress(newProgress);
					myProgressBar.setVisibility(View.VISIBLE);
					myProgressBar1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);//设置支持javascript脚本语言
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setSupportZoom(true);//设置支持缩放
		webSetting.setBuiltInZoomControls(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setSupportMultipleWindows(false);
		webSetting.setAppCacheEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setGeolocationEnabled(true);
		// getDir creates these private directories when they are missing, so the cache and
		// geolocation paths always exist.
		webSetting.setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).getPath());
		webSetting.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());
		
		// 注册JS接口，页面中以android调用
		mWebView.addJavascriptInterface(this, "android");
		
		// The WebView stays hidden until a login succeeds, and each logout hides it again.
		mWebView.setVisibility(View.INVISIBLE);
		myProgressBar.setVisibility(View.INVISIBLE);
		myProgressBar1.setVisibility(View.INVISIBLE);
		// A transparent background together with the translucent window format lets whatever is
		// behind the page show through.
		mWebView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
	}
	
	private void doSdkInit() {
		// On failure a toast is shown and init is called again at once, so it is retried until it
		// succeeds, without the waiting dialog.
		JuHeSdk.getInstance().doJuHeInit(this, new OnInitCallBack() {
			
			@Override
			public void onInitSuccess(JSONObject info) {
				Log.d("kxd", "onInitSuccess , info = " + info);
				
				HTML5_APPID = H5GameApi.getInstance().getMetadata(H5GameActivity.this, "HTML5_APPID");
				gamename = getPackageName();
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
				try {
					// Without the phone-state permission this throws SecurityException and imei
					// keeps its empty value.
					imei = telephonyManager.getDeviceId();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				juhe_appid = JuHeXmlTools.readXmlMsg(H5GameActivity.this, "juhe_config.xml", "JuHe_AppID");
				juhe_packageid = JuHeXmlTools.readXmlMsg(H5GameActivity.this, "juhe_config.xml", "JuHe_Package_Id");
				
				try {
					// If the info has no "serverid" key, juhe_type stays empty and init still goes
					// on to login.
					juhe_type = info.getString("serverid");
					Log.d("kxd", "juhe_type === " + juhe_type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Each Timer runs its task on its own thread; stopWaiting posts itself to the UI
				// thread, and doSdkLogin is started from the timer thread.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						stopWaiting();
						doSdkLogin();
					}
				}, 2000);
				
			}
			
			@Override
			public void onInitFailed(String errorCode, String errorMsg, String errorExt) {
				Toast.makeText(H5GameActivity.this, "初始化失败！", Toast.LENGTH_SHORT).show();
				stopWaiting();
				doSdkInit();
			}
		});
	}
	
	private void doSdkLogin() {
		// Login failure, and a logout reported through this callback, both schedule a fresh login
		// after two seconds, so login keeps being retried until it succeeds.
		JuHeSdk.getInstance().doJuHeLogin(new OnLoginCallBack() {
			
			@Override
			public void onLogoutSuccess(String msg) {
				Toast.makeText(H5GameActivity.this, "退出登录！", Toast.LENGTH_SHORT).show();
				mWebView.setVisibility(View.INVISIBLE);
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						doSdkLogin();
					}
				}, 2000);
			}
			
			@Override
			public void onLoginSuccess(JuHeUserInfo userinfo) {
				juhe_user_id = userinfo.getJuhe_userid();
				juhe_accesstoken = userinfo.getJuhe_token();
				juhe_channel_id = userinfo.getChannel_id();
				
				// Values are joined in as they are, with no encoding; for package id p1 and type
				// s2 the query runs
				// ?package_id=p1&juhe_token=...&juhe_userid=...&imei=...&type=s2.
				game_url = "https://gamehub.example/h5/game/newclient" + "?package_id=" + juhe_packageid + "&juhe_token=" + juhe_accesstoken + 
						"&juhe_userid=" + juhe_user_id + "&imei=" + imei + "&type=" + juhe_type;
				
				// 日志中不输出token
				Log.d("kxd", "game_url loaded, package_id = " + juhe_packageid + ", type = " + juhe_type);
				
				// The WebView must be used on the UI thread, so showing and loading the page are
				// posted there from the callback.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mWebView.setVisibility(View.VISIBLE);
						myProgressBar.setVisibility(View.VISIBLE);
						myProgressBar1.setVisibility(View.VISIBLE);
						mWebView.loadUrl(game_url);
						String mBeginTime = System.currentTimeMillis()/1000 + "";
						// clickId is set only after loadUrl is called, but on the UI thread before
						// any page callbacks can run, so the page-finished report sees the new
						// value.
						clickId = juhe_user_id + mBeginTime;
						JuHeSdk.getInstance().doJuHeSendH5LoadingData(H5GameActivity.this, clickId, mBeginTime, "0", "0");
					}
				});
			}
			
			@Override
			public void onLoginFailed(String errorCode, String errorMsg, String errorExt) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						doSdkLogin();
					}
				}, 2000);
			}
		});
	}
	
	/**
	 * 游戏加载时的方法实现
	 * @param msg
	 */
	@JavascriptInterface
	public void OnLoad(String msg){
		// Unlike the other bridge methods this runs on the bridge thread without posting to the UI
		// thread, and reports the game-loaded time for the current clickId.
		Log.d("kxd", "OnLoad, msg = " + msg);
		
		JuHeSdk.getInstance().doJuHeSendH5LoadingData(this, clickId, "0", 
				System.currentTimeMillis()/1000 + "", "0");
	}
	
	/**
	 * 切换帐号实现
	 * @param msg
	 */
	@JavascriptInterface
	public void startLoginOut(final String msg){
		// A successful logout hides the game and starts a new login, which reloads the page with
		// the new token; a failed logout is ignored and the game stays visible.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("kxd", "startLoginOut, msg = " + msg);
				JuHeSdk.getInstance().doJuHeLogout(new OnLogoutCallBack() {
					
					@Override
					public void onLogoutSuccess(String result) {
						mWebView.setVisibility(View.INVISIBLE);
						doSdkLogin();
					}
					
					@Override
					public void onLogoutFailed(String result) {
						
					}
				});
			}
		});
	}
	
	/**
	 * 游戏创建角色时的方法实现
	 * @param msg
	 */
	@JavascriptInterface
	public void startCreate(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("kxd", "startCreate, msg = " + msg);
				// The JSON must hold role_id, role_name, role_level, server_id, server_name and
				// role_create_time as strings. A missing key throws JSONException and nothing is
				// sent, but because the role fields are set first, a message lacking only
				// role_create_time still updates them.
				try {
					JSONObject json = new JSONObject(msg);
					roleid = json.getString("role_id");
					rolename = json.getString("role_name");
					rolelevel = json.getString("role_level");
					serverid = json.getString("server_id");
					servername = json.getString("server_name");
					JuHeGameData data = new JuHeGameData();
					data.setRoleCreateTime(json.getString("role_create_time"));
					data.setRoleId(json.getString("role_id"));
					data.setRoleLevel(json.getString("role_level"));
					data.setRoleName(json.getString("role_name"));
					data.setServerId(json.getString("server_id"));
					data.setServerName(json.getString("server_name"));
					JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_CREATE_ROLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * 游戏登录游戏时的方法实现
	 * @param msg
	 */
	@JavascriptInterface
	public void startLogin(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("kxd", "startLogin, msg = " + msg);
				// Same parsing and field updates as startCreate; only the report type sent to the
				// SDK differs.
				try {
					JSONObject json = new JSONObject(msg);
					roleid = json.getString("role_id");
					rolename = json.getString("role_name");
					rolelevel = json.getString("role_level");
					serverid = json.getString("server_id");
					servername = json.getString("server_name");
					JuHeGameData data = new JuHeGameData();
					data.setRoleCreateTime(json.getString("role_create_time"));
					data.setRoleId(json.getString("role_id"));
					data.setRoleLevel(json.getString("role_level"));
					data.setRoleName(json.getString("role_name"));
					data.setServerId(json.getString("server_id"));
					data.setServerName(json.getString("server_name"));
					JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LOGIN);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * 角色等级变化或升级时的方法实现
	 * @param msg
	 */
	@JavascriptInterface
	public void startLevel(final String msg){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("kxd", "startLevel, msg = " + msg);
				// Same parsing and field updates as startCreate; only the report type sent to the
				// SDK differs.
				try {
					JSONObject json = new JSONObject(msg);
					roleid = json.getString("role_id");
					rolename = json.getString("role_name");
					rolelevel = json.getString("role_level");
					serverid = json.getString("server_id");
					servername = json.getString("server_name");
					JuHeGameData data = new JuHeGameData();
					data.setRoleCreateTime(json.getString("role_create_time"));
					data.setRoleId(json.getString("role_id"));
					data.setRoleLevel(json.getString("role_level"));
					data.setRoleName(json.getString("role_name"));
					data.setServerId(json.getString("server_id"));
					data.setServerName(json.getString("server_name"));
					JuHeSdk.getInstance().doJuHeSubmitGameData(data, JuHeConstants.JUHE_DATA_ROLE_LEVELUP);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	    	    	
	/**
	 * 游戏支付实现
	 * @param msg
	 */
	@JavascriptInterface  
	public void startPay(final String msg){
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				Log.d("kxd", "startPay, msg = " + msg);
				// game_pay_sn, product_name, amount, product_id and sign are required, and any
				// missing one abandons the payment; ext is optional and defaults to "0".
				try {
					JSONObject data = new JSONObject(msg);
					orderid = data.getString("game_pay_sn");
					productname = data.getString("product_name");
					price = data.getString("amount");
					product_id = data.getString("product_id");
					product_extends = data.getString("sign");
					
					// Cuts off everything after the first dot, so "6.00" becomes "6" and "6.99"
					// also becomes "6"; amounts with no dot pass unchanged.
					if (price.contains(".")){
						price = price.substring(0, price.indexOf("."));
					}
					Log.d("kxd", "price = " + price);
					
					JuHePayInfo mPayInfo = new JuHePayInfo();
					mPayInfo.setProductName(productname);
					mPayInfo.setProductId(product_id);
					mPayInfo.setCpOrderId(orderid);
					mPayInfo.setProductDesc(productname);
					mPayInfo.setProductPrice(price);
					// Each order is sent as a single unit, with the product name also used as its
					// description.
					mPayInfo.setProductNumber("1");
					mPayInfo.setExtra(data.optString("ext", "0"));
					//------------角色信息参数---------
					mPayInfo.setRoleId(roleid);
					mPayInfo.setRoleName(rolename);
					mPayInfo.setRoleLevel(rolelevel);
					mPayInfo.setServerId(serverid);
					mPayInfo.setServerName(servername);
					
					// Success and failure are only logged; nothing is passed back to the page.
					JuHeSdk.getInstance().doJuHePay(mPayInfo, new OnPayCallBack() {
						
						@Override
						public void onPaySuccess(String result) {
							Log.d("kxd", "h5game pay success , msg = " + result);
						}
						
						@Override
						public void onPayFailed(String errorCode, String errorMsg, String errorExt) {
							Log.d("kxd", "h5game pay failed, errorcode = " + 
								errorCode + ", errorMsg = " + errorMsg);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK receives results of activities it may have started through this activity.
		JuHeSdk.getInstance().onActivityResult(requestCode, resultCode, data);
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		super.onRequestPermissionsResult(requestCode, permission, grantResult);
		JuHeSdk.getInstance().onRequestPermissionsResult(requestCode, permission, grantResult);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		JuHeSdk.getInstance().onRestart(this);
	}

	@Override  
    protected void onStart() {  
        super.onStart();
        JuHeSdk.getInstance().onStart(this);
    }  
	
	@Override
	protected void onResume() {
		Log.d("kxd", "Game onResume");
		// Releases the transient focus taken in onPause with the same listener object, then clears
		// the manager so a second resume without a pause does nothing.
		if (audioManager != null) {
			audioManager.abandonAudioFocus(listener);
			audioManager = null; //释放音频管理对象.
		}
		mWebView.onResume();
		super.onResume();
		hideBottomUIMenu();
		JuHeSdk.getInstance().onResume(this);
	}
	
	@Override
	protected void onPause() {
		Log.d("kxd", "Game onPause");
		
		//获取系统音频管理对象.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		listener = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				
			}
		};
		
		//请求获取音频焦点
		audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				
		// Pauses the WebView before the activity itself is paused; onResume resumes it before
		// calling super.
		mWebView.onPause();
		super.onPause();
		JuHeSdk.getInstance().onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		JuHeSdk.getInstance().onStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("kxd", "Game onDestroy");
		// Timers are resumed before the WebView is destroyed, and the SDK is told last.
		mWebView.resumeTimers();
		mWebView.destroy();
		super.onDestroy();
		JuHeSdk.getInstance().onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		JuHeSdk.getInstance().onNewIntent(intent);
	}
	
	
	/**
	 * Can be called from any thread. On the UI thread runOnUiThread runs at once, so the nested
	 * stopWaiting dismisses a dialog that is already showing before the one reused dialog is shown
	 * again with the init text.
	 */
	public void startWaiting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("kxd", "startWaiting");
				if (mAutoLoginWaitingDlg == null) {
					mAutoLoginWaitingDlg = new ProgressDialog(H5GameActivity.this);
				}
				stopWaiting(); // 清除以前的ProgressDialog
				mAutoLoginWaitingDlg.setTitle("提示");
				mAutoLoginWaitingDlg.setMessage("正在初始化...");

				mAutoLoginWaitingDlg.show();
				hideBottomUIMenu();
			}
		});
	}

	/**
	 * Can be called from any thread, such as the init timer's; it does nothing when the dialog was
	 * never made or is not showing.
	 */
	public void stopWaiting() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("kxd", "stopWaiting");
				if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
					mAutoLoginWaitingDlg.dismiss();
					hideBottomUIMenu();
				}
			}
		});
	}
}
