/*
 * Shows a three-second countdown screen that logs in the first stored account automatically,
 * unless the user taps switch-user first. The constructor loads and sorts the saved accounts. It
 * then starts a background thread that ticks every 100 ms, updates the countdown label on the UI
 * thread, and finally posts message 0 (switch account) or 1 (log in) to the handler. Message 1
 * asks the web API whether the username is a phone number and runs the phone or username login. A
 * successful login saves the account, notifies the login callback and, after a two-second delay,
 * posts message 2 so the handler finishes the activity.
 */
package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.IContainerView;
import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUserInfo;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaAutoLoginView implements IContainerView {

	private ContainerActivity activity;
	private List<DaldaRaUserInfo> userList;

	private TextView daldara_auto_login_account;
	private TextView daldara_auto_login_tv;
	private ImageView daldara_auto_login_iv_loading;
	private RelativeLayout daldara_auto_login_rl1;
	private ImageView daldara_auto_login_iv_switchuser;

	/**
	 * Number of 100 ms countdown ticks elapsed; the loop stops at 30, so a full countdown lasts
	 * about 3 seconds, and the count is reset to 0 once the loop exits.
	 */
	private int count = 0;

	public DaldaRaAutoLoginView(final ContainerActivity activity, Bundle data) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_auto_login_view", "layout"));
		
		daldara_auto_login_account = (TextView) activity.findViewById(getIdentifier("daldara_auto_login_account", "id"));

		daldara_auto_login_tv = (TextView) activity.findViewById(getIdentifier("daldara_auto_login_tv", "id"));

		daldara_auto_login_iv_loading = (ImageView) activity.findViewById(getIdentifier("daldara_auto_login_iv_loading", "id"));

		// One full turn around the image centre every 2000 ms at constant speed, repeated without
		// end, so the loading icon keeps spinning while the countdown runs.
		RotateAnimation rotate = new RotateAnimation(0, +360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		LinearInterpolator lin = new LinearInterpolator();
		rotate.setInterpolator(lin);
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setFillAfter(true);
		rotate.setStartOffset(10);
		daldara_auto_login_iv_loading.setAnimation(rotate);

		daldara_auto_login_rl1 = (RelativeLayout) activity.findViewById(getIdentifier("daldara_auto_login_rl1", "id"));
		
		switchClicked = false;

		daldara_auto_login_iv_switchuser = (ImageView) activity.findViewById(getIdentifier("daldara_auto_login_iv_switchuser", "id"));
		daldara_auto_login_iv_switchuser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only raises the flag; the countdown thread sees it at its next 100 ms check,
				// leaves the loop early and posts message 0.
				switchClicked = true;
			}
		});

		// 获取用户信息
		userList = UserDBManager.getInstance().getAllUserInfo();
		if (userList != null) {
			// Sorting uses the ordering that DaldaRaUserInfo defines, and the entry at index 0
			// after sorting is the account used for the whole auto-login.
			Collections.sort(userList);
			firstUserInfo = userList.get(0);
			daldara_auto_login_account.setText(String.format(activity.getResources().getString(getIdentifier("daldara_auto_login_account", "string")), firstUserInfo.getUsername()));
			// A stored password of "0" skips the countdown: the container is reopened with
			// FUNCTION_CODE 1, the same target the switch-account message uses, and the return
			// keeps the countdown thread from starting.
			if(firstUserInfo.getPassword().equals("0")) {
				Intent intent = new Intent();
				Bundle bd = new Bundle();
				bd.putInt("FUNCTION_CODE", 1);
				intent.putExtras(bd);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				activity.finish();
				return;
			}
		}

		// Ticks are 100 ms apart, so the label changes at counts 0, 10, 20 and 29, about 0 s, 1 s,
		// 2 s and 2.9 s in; each view update is posted to the UI thread because this worker thread
		// must not touch views.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (count < 30 && !switchClicked) {
					if (count == 0) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								daldara_auto_login_tv.setText("3秒后登录...");
							}
						});
					}
					if (count == 10) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								daldara_auto_login_tv.setText("2秒后登录...");
							}
						});
					} else if (count == 20) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								daldara_auto_login_tv.setText("1秒后登录...");
							}
						});
					} else if (count == 29) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								daldara_auto_login_tv.setText("正在登录...");
							}
						});
					}
					count++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The outcome goes through the handler so that the screen change or the login
				// starts on the handler's thread rather than on this worker thread.
				count = 0;
				if (switchClicked) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * Created during field initialization, before the constructor body runs, so it exists when the
	 * countdown thread posts to it; the no-argument Handler binds to the Looper of the thread that
	 * constructs this view. Message codes: 0 switch account, 1 start login, 2 finish after a
	 * successful login.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 切换账号
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 1);
				intent.putExtras(bundle);
				intent.setClass(activity, ContainerActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				activity.finish();
				break;
			case 1:
				// 开始登录
				daldara_auto_login_rl1.setVisibility(View.GONE);
				startAutoLogin();
				break;
			case 2:
				// 登录成功，2秒后直接跳转
				activity.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Volatile because the click listener writes it and the countdown thread reads it, and the
	 * thread must see the change without other synchronization.
	 */
	private volatile boolean switchClicked = false;
	private DaldaRaUserInfo firstUserInfo;

	@Override
	public void onResume() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key code, back included, returns true, so all key presses are reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	private void startAutoLogin() {
		// Repeats the constructor's "0"-password check, sending such accounts to the FUNCTION_CODE
		// 1 screen instead of calling the server.
		if (firstUserInfo.getPassword().equals("0")) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("FUNCTION_CODE", 1);
			intent.putExtras(bundle);
			intent.setClass(activity, ContainerActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
			activity.finish();
		} else {
			doLoginAction();
		}
	}

	private void doLoginAction() {
		// The server reply picks the login path: a JSON object containing "ok" means the username
		// is treated as a phone number. Any other object, or a reply that is not valid JSON, falls
		// back to username login.
		DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(firstUserInfo.getUsername(), new DaldaRaWebResult() {
			
			@SuppressWarnings("static-access")
			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if (json.has("ok")) {
						// 手机号登录
						startLoginByPhoneNum();
					} else {
						// 用户名登录
						startLoginByUserName();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					startLoginByUserName();
				}

			}
		});

	}

	private void startLoginByUserName() {
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(activity, activity.getResources().getString(getIdentifier("daldara_start_to_login", "string")));
		dialog.show();
		final String username = firstUserInfo.getUsername();
		final String pwd = firstUserInfo.getPassword();
		// On success the account is saved again, to the tourist or normal store chosen by
		// isTourist. Its tourist and bind flags are written as "1" or "0", together with the
		// server's isidentity value.
		DaldaRaUtils.sjLogin(username, pwd, firstUserInfo.isTourist(), new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String info) {
				try {
					JSONObject res = new JSONObject(info);
					// 保存用户数据
					if (firstUserInfo.isTourist())
						UserDBManager.getInstance().addTouristUserInfo(username, pwd, firstUserInfo.isTourist() ? "1" : "0", firstUserInfo.isBind() ? "1" : "0", "0",
								res.optString("isidentity"));
					else
						UserDBManager.getInstance().addNormalUserInfo(username, pwd, firstUserInfo.isTourist() ? "1" : "0", firstUserInfo.isBind() ? "1" : "0", "0",
								res.optString("isidentity"));
					DaldaRaUtils.createFile("", username);

					// 显示吐司
					Toast toast = Toast.makeText(activity, String.format(activity.getResources().getString(getIdentifier("daldara_welcome_back", "string")), username), Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();

					// The heartbeat reply is ignored; only the userid from the login response is
					// sent with the package name.
					DaldaRaWebApi.getInstance().daldaraSendHeartData(res.getString("userid"), activity.getPackageName(), new DaldaRaWebResult() {

						@Override
						public void result(String res) {
						}
					});
					// 回调登录成功
					DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(res);

					// The dialog closes before the two-second delay, so the welcome toast stays
					// visible until message 2 finishes the activity.
					dialog.dismiss();
					
					delayTwoSeconds();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String info) {
				dialog.dismiss();
				// On failure the activity is finished and the server's message is shown as a
				// toast; this screen does not retry.
				activity.finish();
				Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void startLoginByPhoneNum() {
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(
				activity,
				activity.getResources().getString(
						activity.getResources().getIdentifier("daldara_start_to_login", "string", activity.getPackageName())));
		dialog.show();

		final String username = firstUserInfo.getUsername();
		final String pwd = firstUserInfo.getPassword();
		DaldaRaUtils.loginByPhoneAndPwd(activity, username, pwd, new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String info) {
				try {
					JSONObject res = new JSONObject(info);
					// 保存用户数据
					UserDBManager.getInstance().updateNormalUserInfo(res.getString("username"), pwd, "0", "1", "1", res.optString("isidentity"));
					DaldaRaUtils.createFile("", username);
					DaldaRaUtils.createFile("",  res.getString("username"));

					// 显示吐司
					Toast toast = Toast.makeText(activity, String.format(activity.getResources().getString(getIdentifier("daldara_welcome_back", "string")), username), Toast.LENGTH_SHORT);

					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();

					DaldaRaWebApi.getInstance().daldaraSendHeartData(res.getString("userid"), activity.getPackageName(), new DaldaRaWebResult() {

						@Override
						public void result(String res) {
						}
					});
					// 回调登录成功
					DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(res);

					dialog.dismiss();
					delayTwoSeconds();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String info) {
				dialog.dismiss();
				activity.finish();
				Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// 延迟两秒
	private void delayTwoSeconds() {
		// Sleeps on a separate thread so the UI thread stays free, then posts message 2; an
		// interrupt only shortens the wait, and the message is still sent.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	@Override
	public void onDestory() {
		
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public int getIdentifier(String name, String res) {
		// Looks up a resource by name and type in the app's own package; Resources.getIdentifier
		// returns 0 when no such resource exists.
		return activity.getResources().getIdentifier(name, res, activity.getPackageName());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

}
