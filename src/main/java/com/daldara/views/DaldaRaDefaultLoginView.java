/*
 * Builds and drives the account-and-password login screen that fills a ContainerActivity: the
 * constructor inflates the layout, wires each button and fills the account fields from saved
 * users. A typed login first asks the server whether the account text is a phone number, then logs
 * in by name or by phone. A quick login reuses the first saved user or, when nothing is saved,
 * registers and logs in a server-issued random account. Name and phone logins may detour through
 * device verification or a phone-check child screen, whose result comes back through onResult. The
 * shared fields username, pwd, loginType and loginInfo carry one login's data into
 * dealLoginSuccessResult, and a completed login records the user, notifies the SDK callback and
 * closes the activity two seconds later through the handler.
 */
package com.daldara.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.daldara.views.zdy.DaldaRaEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 脚本名称：DaldaRaDefaultLoginView  脚本功能：SDK默认登录界面
 */
public class DaldaRaDefaultLoginView implements IContainerView {

	/**
	 * Host activity; view lookups, resources and child-screen launches all go through it, and
	 * finishing it closes this screen.
	 */
	private ContainerActivity activity;
	private TextView daldara_defaultlogin_tv_version;
	private TextView daldara_defaultlogin_tv_forgetpwd;
	private TextView daldara_defaultlogin_tv_register;
	private DaldaRaEditText daldara_defaultlogin_et_user;
	private DaldaRaEditText daldara_defaultlogin_et_pwd;
	private Button daldara_defaultlogin_bt_login;
	private Button daldara_defaultlogin_bt_fastlogin;
	private Button daldara_defaultlogin_bt_phonelogin;
	private ImageView daldara_defaultlogin_iv_arrow;
	private ImageView daldara_defaultlogin_iv_eye;
	private ListView daldara_defaultlogin_userlist;

	/**
	 * The saved user currently shown in the fields; set from the sorted list at start, on a list
	 * tap, and after the shown user is deleted.
	 */
	private DaldaRaUserInfo firstUserInfo;
	/**
	 * Saved normal users in sorted order; the adapter holds this same list object, so removals
	 * made there keep item-click indexes lined up with it.
	 */
	private List<DaldaRaUserInfo> userList;

	private RotateAnimation animation;
	/**
	 * True while the account list is hidden and the arrow at rest; it flips only when a rotation
	 * ends, so visibility and flag disagree during the 500 ms animation.
	 */
	private boolean is_clockwise = true;
	/**
	 * Angles read by buttonAnimation: 0 to 180 when opening the list, 180 to 0 when closing it.
	 */
	private float fromRotate, toRotate;

	/**
	 * Account text and password captured when a typed login starts; dealLoginSuccessResult reads
	 * them later, possibly after a child screen has returned.
	 */
	private String username;
	private String pwd;
	/**
	 * Loading dialog replaced at the start of each login; success paths dismiss it through the
	 * handler, failure paths dismiss it directly.
	 */
	private DaldaRaLoadingDialog dialog;

	/**
	 * Raw JSON from the login call, and either "username" or "phonenumber"; dealLoginSuccessResult
	 * chooses how to store the user from loginType.
	 */
	private String loginInfo, loginType;

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds this
	 * view; that lets the thread in delayTwoSeconds hand the dismiss-and-finish step back to it.
	 * Only what == 1 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				dialog.dismiss();
				activity.finish();
			}
		}
	};

	/**
	 * 构造函数
	 * 
	 * @param activity
	 * @param bundle
	 */
	public DaldaRaDefaultLoginView(final ContainerActivity activity,
			Bundle bundle) {
		// Each lookup below resolves its id by name through getIdentifier, so layout and ids come
		// from the host package at runtime; setContentView must run first or findViewById finds
		// nothing.
		this.activity = activity;
		//---    设置布局界面      ---
		activity.setContentView(getIdentifier("daldara_default_login_view",
				"layout"));

		//---    初始化控件       ---
		// 设置版本标记
		this.daldara_defaultlogin_tv_version = (TextView) activity
				.findViewById(getIdentifier("daldara_defaultlogin_tv_version",
						"id"));
		daldara_defaultlogin_tv_version.setText("V3.9.2");
		// 监听 “忘记密码” 按钮事件
		daldara_defaultlogin_tv_forgetpwd = (TextView) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_tv_forgetpwd", "id"));
		daldara_defaultlogin_tv_forgetpwd
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 5);// 启动修改登录密码框
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						// Request code 1 is shared by the forgot-password, register and
						// phone-login launches; onResult finishes this screen when any of them
						// returns result code 10.
						activity.startActivityForResult(intent, 1);
						// Passing 0 for both removes the switch animation, so the child screen
						// appears in place.
						activity.overridePendingTransition(0, 0);
					}
				});
		// 监听 “注册” 按钮事件
		daldara_defaultlogin_tv_register = (TextView) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_tv_register", "id"));
		daldara_defaultlogin_tv_register
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 2);// 启动注册框
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						activity.startActivityForResult(intent, 1);
						activity.overridePendingTransition(0, 0);
					}
				});

		// 账号输入框
		daldara_defaultlogin_et_user = (DaldaRaEditText) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_et_user", "id"));
		// 密码输入框
		daldara_defaultlogin_et_pwd = (DaldaRaEditText) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_et_pwd", "id"));
		// Starts masked; the eye toggle below compares against these same singleton instances.
		daldara_defaultlogin_et_pwd
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());// 默认密码不可见
		// 监听 “登录” 按钮
		daldara_defaultlogin_bt_login = (Button) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_bt_login", "id"));
		daldara_defaultlogin_bt_login
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only empty text is rejected; whitespace counts as input. getIdentifier
						// returns an int, so makeText takes its resource-id overload and shows
						// that string.
						if (daldara_defaultlogin_et_user.getText().toString()
								.length() == 0) {
							Toast.makeText(activity,
									getIdentifier("daldara_no_account", "string"),
									Toast.LENGTH_SHORT).show();
						} else if (daldara_defaultlogin_et_pwd.getText()
								.toString().length() == 0) {
							Toast.makeText(
									activity,
									getIdentifier("daldara_no_password", "string"),
									Toast.LENGTH_SHORT).show();
						} else {
							doLoginAction();
						}
					}
				});
		// 监听 “快速登录” 按钮事件
		daldara_defaultlogin_bt_fastlogin = (Button) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_bt_fastlogin", "id"));
		daldara_defaultlogin_bt_fastlogin
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startQuickLogin();
					}
				});

		// 手机号码登陆
		daldara_defaultlogin_bt_phonelogin = (Button) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_bt_phonelogin", "id"));
		daldara_defaultlogin_bt_phonelogin
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("FUNCTION_CODE", 4);// 启动手机登陆框
						intent.putExtras(bundle);
						intent.setClass(activity, ContainerActivity.class);
						activity.startActivityForResult(intent, 1);
						activity.overridePendingTransition(0, 0);
					}
				});

		// 用于控制账号列表的显示或隐藏
		daldara_defaultlogin_iv_arrow = (ImageView) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_iv_arrow", "id"));
		daldara_defaultlogin_iv_arrow
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening shows the list now and rotates the arrow to 180; closing hides
						// it and rotates back. is_clockwise itself flips only when the animation
						// ends.
						if (is_clockwise) {
							daldara_defaultlogin_userlist
									.setVisibility(View.VISIBLE);
							fromRotate = 0;
							toRotate = 180;
						} else {
							daldara_defaultlogin_userlist
									.setVisibility(View.GONE);
							fromRotate = 180;
							toRotate = 0;
						}
						buttonAnimation();
					}
				});

		// 切换密码是否显示
		daldara_defaultlogin_iv_eye = (ImageView) activity
				.findViewById(getIdentifier("daldara_defaultlogin_iv_eye",
						"id"));
		daldara_defaultlogin_iv_eye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransformationMethod method = daldara_defaultlogin_et_pwd
						.getTransformationMethod();
				// Identity comparison with the shared instance; since the field starts masked, the
				// first tap shows the password and swaps in the closed-eye image, the next tap
				// reverses both.
				if (method == HideReturnsTransformationMethod.getInstance()) {

					daldara_defaultlogin_iv_eye
							.setImageResource(getIdentifier(
									"daldara_eye_open", "drawable"));
					daldara_defaultlogin_et_pwd
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());// 隐藏密码
				} else {

					daldara_defaultlogin_iv_eye
							.setImageResource(getIdentifier(
									"daldara_eye_close", "drawable"));
					daldara_defaultlogin_et_pwd
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());// 显示密码
				}
			}
		});

		// 账号列表
		daldara_defaultlogin_userlist = (ListView) activity
				.findViewById(getIdentifier(
						"daldara_defaultlogin_userlist", "id"));
		// 初始化账号框内容
		initAccountInfo();
	}

	/**
	 * Runs after a login succeeds when device verification is on. A user already known on this
	 * device completes at once; otherwise the server is asked for the bound phone. An error ends
	 * with a toast, no phone shows a notice and completes anyway, and a phone opens the
	 * verification screen with request code 2, whose result onResult handles.
	 */
	private void checkDevice(final String name) {
		if (DaldaRaUtils.checkUserLoginOnThisDevice(name)) {
			dealLoginSuccessResult();
		} else {
			// 检查登录账号是否绑定过手机号
			DaldaRaWebApi.getInstance().daldaraCheckIsBindPhone(name,
					new DaldaRaWebResult() {
						@Override
						public void result(String res) {
							try {
								JSONObject json = new JSONObject(res);
								if (json.has("error")) {
									// An error reply closes the dialog here, because no success
									// step will run to dismiss it.
									dialog.dismiss();
									DaldaRaUtils.showToastMsg(activity,
											json.optString("error"),
											Toast.LENGTH_SHORT);
								} else {
									// optString returns an empty string for a missing key, so an
									// absent phone and an empty phone both take this branch.
									if (json.optString("phone") == null
											|| json.optString("phone").equals(
													"")) {
										DaldaRaUtils.showToastMsg(
												activity,
												getIdentifier("daldara_device_verification_msg3","string"));
										dealLoginSuccessResult();
									} else {
										// 账号绑定过手机，进入手机验证
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("phone",
												json.optString("phone"));
										bundle.putString("username", name);
										bundle.putInt("FUNCTION_CODE", 10);// 启动登陆时手机验证框
										intent.putExtras(bundle);
										intent.setClass(activity,
												ContainerActivity.class);
										activity.startActivityForResult(
												intent, 2);
										activity.overridePendingTransition(0,
												0);
									}
								}
							} catch (JSONException e) {
								// An unparseable reply only prints the trace and leaves the
								// loading dialog as it is.
								e.printStackTrace();
							}
						}
					});
		}
	}

	// 账号和密码的实际登录过程
	private void doLoginAction() {

		// Asks the server whether the typed account is a phone number; a reply containing an ok
		// key routes to phone login, any other parsed reply to name login. No dialog is open yet,
		// so an unparseable reply simply ends the attempt.
		DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(
				daldara_defaultlogin_et_user.getText().toString(),
				new DaldaRaWebResult() {

					@Override
					public void result(String res) {
						try {
							JSONObject json = new JSONObject(res);
							if (json.has("ok")) {
								// 手机号码登陆
								startLoginByPhoneNum();
							} else {
								// 账号登陆
								startLoginByUserName();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 用已保存的账号登录
	 * 
	 * @param fUserInfo
	 */
	private void doFirstUserLoginAction(final DaldaRaUserInfo fUserInfo) {

		// Same routing as doLoginAction, but for a saved user, whose stored name and password are
		// passed on instead of the field contents.
		DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(fUserInfo.getUsername(),
				new DaldaRaWebResult() {

					@Override
					public void result(String res) {
						try {
							JSONObject json = new JSONObject(res);
							if (json.has("ok")) {
								// 手机号码登陆
								startLoginByPhoneNum(fUserInfo);
							} else {
								// 账号登陆
								startLoginByUserName(fUserInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 用户登录
	private void startLoginByUserName() {
		// The typed name and password go into shared fields because checkDevice and
		// dealLoginSuccessResult read them after the callback, perhaps after a child screen; false
		// is the tourist flag that the saved-user path fills from isTourist.
		dialog = new DaldaRaLoadingDialog(activity, activity.getResources()
				.getString(getIdentifier("daldara_start_to_login", "string")));
		dialog.show();

		// 记住登录账号名称和密码
		username = daldara_defaultlogin_et_user.getText().toString();
		pwd = daldara_defaultlogin_et_pwd.getText().toString();
		DaldaRaUtils.sjLogin(username, pwd, false, new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String info) {
				loginType = "username";
				loginInfo = info;
				//判断是否需要验证设备,如果需要验证设备
				if (DaldaRaImp.instance().getDeviceVerificationFlag()) {
					// With verification on, completion waits on checkDevice; with it off, the user
					// is recorded at once.
					checkDevice(username);
				} else {
					dealLoginSuccessResult();
				}
			}

			@Override
			public void onFailed(String info) {
				dialog.dismiss();
				Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 用户登录
	private void startLoginByUserName(final DaldaRaUserInfo firstUser) {
		// Logs in a saved user with its stored password and tourist flag. It records the user and
		// closes inline rather than through dealLoginSuccessResult, and device verification is not
		// consulted on this path.
		dialog = new DaldaRaLoadingDialog(activity, activity.getResources()
				.getString(getIdentifier("daldara_start_to_login", "string")));
		dialog.show();
		DaldaRaUtils.sjLogin(firstUser.getUsername(), firstUser.getPassword(),
				firstUser.isTourist(), new DaldaRaCommonResult() {
					@Override
					public void onSuccess(String info) {
						loginType = "username";
						loginInfo = info;
						try {
							JSONObject obj = new JSONObject(loginInfo);
							// Tourists go back into the tourist table, others into the normal one;
							// both pass the isidentity value from the reply.
							if (firstUser.isTourist()) {
								UserDBManager.getInstance().addTouristUserInfo(
										firstUser.getUsername(),
										firstUser.getPassword(), "1", "1",
										"0", obj.optString("isidentity"));
							} else {
								UserDBManager.getInstance().addNormalUserInfo(
										firstUser.getUsername(),
										firstUser.getPassword(), "0", "1", "0",
										obj.optString("isidentity"));
							}

							Toast toast = Toast
									.makeText(
											activity,
											String.format(
													activity.getResources()
															.getString(
																	getIdentifier("daldara_welcome_back","string")),
													firstUser.getUsername()),
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
							toast.show();

							// 设置文件
							DaldaRaUtils.createFile("", firstUser.getUsername());
							// createFile is called twice, once with the name used to log in and
							// once with the name the server returns.
							DaldaRaUtils.createFile("", obj.getString("username"));

							// 发送心跳数据
							DaldaRaWebApi.getInstance().daldaraSendHeartData(
									obj.getString("userid"),
									activity.getPackageName(),
									new DaldaRaWebResult() {

										// The heartbeat reply is ignored.
										@Override
										public void result(String res) {

										}
									});

							// CB
							DaldaRaImp.instance().getDaldaRaCb()
									.onLoginSuccess(obj);

							// 延时2秒
							delayTwoSeconds();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String info) {
						Log.d("kxd", "firstUserLogin failed");
						// A saved tourist whose login fails is deleted, so the next quick login
						// sorts and picks from the remaining users.
						if (firstUser.isTourist())
							UserDBManager.getInstance().deleteTouristUserInfo(
									firstUser.getUsername());

						dialog.dismiss();

						Toast.makeText(activity, info, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	// 手机登陆
	private void startLoginByPhoneNum() {
		// Same flow as the typed name login but through loginByPhoneAndPwd; loginType becomes
		// phonenumber, so dealLoginSuccessResult stores the server's username rather than the
		// typed number.
		dialog = new DaldaRaLoadingDialog(
				activity,
				activity.getResources().getString(
						activity.getResources().getIdentifier("daldara_start_to_login",
								"string", activity.getPackageName())));
		dialog.show();
		// 记住登录账号名称和密码
		username = daldara_defaultlogin_et_user.getText().toString();
		pwd = daldara_defaultlogin_et_pwd.getText().toString();

		DaldaRaUtils.loginByPhoneAndPwd(activity, username, pwd,
				new DaldaRaCommonResult() {
					@Override
					public void onSuccess(String info) {
						loginInfo = info;
						loginType = "phonenumber";
						//判断是否需要验证设备
						if(DaldaRaImp.instance().getDeviceVerificationFlag()){
							checkDevice(username);
						}else{
							dealLoginSuccessResult();
						}												
					}

					@Override
					public void onFailed(String info) {
						dialog.dismiss();
						Toast.makeText(activity, info, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	// 手机登陆
	private void startLoginByPhoneNum(final DaldaRaUserInfo firstUser) {
		dialog = new DaldaRaLoadingDialog(
				activity,
				activity.getResources().getString(
						activity.getResources().getIdentifier("daldara_start_to_login",
								"string", activity.getPackageName())));
		dialog.show();

		DaldaRaUtils.loginByPhoneAndPwd(activity, firstUser.getUsername(),
				firstUser.getPassword(), new DaldaRaCommonResult() {
					@Override
					public void onSuccess(String info) {
						loginInfo = info;
						loginType = "phonenumber";
						try {
							JSONObject obj = new JSONObject(loginInfo);
							// Records the server's username with the stored password and fifth
							// argument "1", matching what dealLoginSuccessResult writes for phone
							// logins.
							UserDBManager.getInstance().addNormalUserInfo(
									obj.getString("username"),
									firstUser.getPassword(), "0", "1", "1",
									obj.optString("isidentity"));

							Toast toast = Toast
									.makeText(
											activity,
											String.format(
													activity.getResources()
															.getString(
																	getIdentifier("daldara_welcome_back","string")),
													firstUser.getUsername()),
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
							toast.show();

							// 设置文件
							DaldaRaUtils.createFile("", firstUser.getUsername());
							DaldaRaUtils
									.createFile("", obj.getString("username"));

							// 发送心跳数据
							DaldaRaWebApi.getInstance().daldaraSendHeartData(
									obj.getString("userid"),
									activity.getPackageName(),
									new DaldaRaWebResult() {

										@Override
										public void result(String res) {

										}
									});

							// CB
							DaldaRaImp.instance().getDaldaRaCb()
									.onLoginSuccess(obj);

							// 延时2秒
							delayTwoSeconds();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String info) {
						dialog.dismiss();
						Toast.makeText(activity, info, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	// 登陆成功后的处理程序
	private void dealLoginSuccessResult() {
		// Needs loginInfo, loginType, username and pwd from the last start method; it also runs
		// from onResult when the phone check returns 30, using those fields as that login left
		// them. getString throws JSONException if username or userid is missing, which skips every
		// later step including the delayed close.
		try {
			JSONObject obj = new JSONObject(loginInfo);
			if (loginType.equals("username")) {
				UserDBManager.getInstance().addNormalUserInfo(username, pwd,
						"0", "1", "0", obj.optString("isidentity"));
			} else if (loginType.equals("phonenumber")) {
				UserDBManager.getInstance().addNormalUserInfo(
						obj.getString("username"), pwd, "0", "1", "1",
						obj.optString("isidentity"));
			}

			// The welcome uses the typed text, so a phone login greets the number while the stored
			// record uses the server's name.
			Toast toast = Toast.makeText(
					activity,
					String.format(
							activity.getResources().getString(
									getIdentifier("daldara_welcome_back","string")),
							username), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
			toast.show();

			// 设置文件
			DaldaRaUtils.createFile("", username);
			DaldaRaUtils.createFile("", obj.getString("username"));

			// 发送心跳数据
			DaldaRaWebApi.getInstance().daldaraSendHeartData(
					obj.getString("userid"), activity.getPackageName(),
					new DaldaRaWebResult() {

						@Override
						public void result(String res) {

						}
					});

			// CB
			DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);

			// 延时2秒
			delayTwoSeconds();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 快速登陆账号
	private void startQuickLogin() {

		// With no saved users at all, a random account is created. Otherwise all saved users,
		// tourists included, are sorted by DaldaRaUserInfo's ordering and the first is tried; a
		// null list does nothing.
		if (UserDBManager.getInstance().checkTableIsEmpty()) {
			loginNewAccount();
		} else {
			
			List<DaldaRaUserInfo> nList = UserDBManager.getInstance()
					.getAllUserInfo();
			if (nList != null) {
				Collections.sort(nList);
				DaldaRaUserInfo fUserInfo = nList.get(0);
				// A stored password of "0" is treated as no saved password, the same rule the
				// account fields use.
				if (fUserInfo.getUsername().length() == 0) {
					Toast.makeText(activity, getIdentifier("daldara_no_account", "string"),
							Toast.LENGTH_SHORT).show();
				} else if (fUserInfo.getPassword().equals("0")) {
					Toast.makeText(
							activity,
							getIdentifier("daldara_no_password", "string"),
							Toast.LENGTH_SHORT).show();
				} else {
					doFirstUserLoginAction(fUserInfo);
				}
			}
		}
	}

	// 注册并登录随机新账号
	private void loginNewAccount() {
		// Chain: fetch a random name and password, register them, save a picture of them, log in,
		// store the user, send a heartbeat, notify the callback and close after two seconds. A
		// failed registration only closes the dialog, with no message.
		dialog = new DaldaRaLoadingDialog(activity, activity.getResources()
				.getString(activity.getResources().getIdentifier("daldara_start_to_bind",
						"string", activity.getPackageName())));
		dialog.show();
		DaldaRaWebApi.getInstance().daldaraGetRandomAccount(
				new DaldaRaWebResult() {
					@Override
					public void result(String res) {
						try {
							JSONObject json = new JSONObject(res);
							if (json.has("error")) {
								dialog.dismiss();
								Toast.makeText(activity,
										json.getString("error"),
										Toast.LENGTH_SHORT).show();
							} else {
								final String new_name = json
										.optString("userName");
								final String new_pwd = json
										.optString("passWord");

								// 获取随机账号成功，马上注册
								DaldaRaUtils.register(new_name, new_pwd,
										new DaldaRaCommonResult() {
											@Override
											public void onSuccess(String info) {
												// The picture is made before the login call, so the
												// credentials are saved even if that login then
												// fails.
												createPic(new_name, new_pwd);
												DaldaRaUtils.sjLogin(new_name,
														new_pwd,false,
														new DaldaRaCommonResult() {
															@Override
															public void onSuccess(
																	String info) {
																// 保存账号信息
																try {
																	JSONObject obj = new JSONObject(
																			info);
																	UserDBManager
																			.getInstance()
																			.addNormalUserInfo(
																					new_name,
																					new_pwd,
																					"0",
																					"1",
																					"0",
																					obj.optString("isidentity"));

																	// 发送心跳数据
																	DaldaRaWebApi
																			.getInstance()
																			.daldaraSendHeartData(
																					obj.getString("userid"),
																					activity.getPackageName(),
																					new DaldaRaWebResult() {

																						@Override
																						public void result(
																								String res) {

																						}
																					});

																	// CB
																	DaldaRaImp
																			.instance()
																			.getDaldaRaCb()
																			.onLoginSuccess(
																					obj);

																	// 延时2秒
																	delayTwoSeconds();

																} catch (JSONException e) {
																	e.printStackTrace();
																	dialog.dismiss();
																}
															}

															@Override
															public void onFailed(
																	String info) {
																dialog.dismiss();
																Toast.makeText(
																		activity,
																		info,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														});
											}

											@Override
											public void onFailed(String info) {
												dialog.dismiss();
											}
										});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
					}
				});
	}

	// 生成账号信息截图
	private void createPic(String name, String pwd) {
		// Draws a 400 by 400 white image with the title at text size 50 and the account and
		// password lines at size 25 on rows 150 and 250, writes it as PNG to the external storage
		// root, inserts it into the gallery and asks the media scanner to index the file.
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(20.0f);
		paint.setTextSize(50.0f);
		canvas.drawColor(Color.WHITE);
		canvas.drawText("快速游戏账号", 50, 50, paint);

		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(20.0f);
		paint.setTextSize(25.0f);
		canvas.drawText("帐号：" + name, 10, 150, paint);
		canvas.drawText("密码：" + pwd, 10, 250, paint);

		// 保存时的格式化时间
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// The pattern yields fourteen digits down to the second, so two pictures made in the same
		// second share a file name and the second write replaces the first.
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		// 文件名称
		String fileName = "sjhy_快速游戏账号_" + formatter.format(curDate) + ".png";
		// 文件路径
		String imgFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + fileName;
		OutputStream os;
		try {
			// A failed open or write returns before the gallery insert and the toast; a failed
			// close also lands in this catch, after compress has run.
			os = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		File file = new File(imgFile);
		// 其次把文件插入到系统图库
		try {
			// insertImage adds a gallery entry from the written file; if the file cannot be found
			// only the trace prints and the scan broadcast still goes out.
			MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), fileName,
					null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 最后通知图库更新
		Uri uri = Uri.fromFile(file);
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				uri));

		Toast toast = Toast
				.makeText(
						activity,
						"帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！",
						Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// 初始化账号框的内容
	private void initAccountInfo() {
		// Only normal users fill the dropdown, whereas quick login reads every user. A null list
		// leaves both fields empty and the list with no adapter.
		userList = UserDBManager.getInstance().getAllNormalUserInfo();
		if (userList != null) {
			// 排序
			Collections.sort(userList);
			// 选择第一个用户作为登录用户
			firstUserInfo = userList.get(0);
			// 初始化账号输入框
			daldara_defaultlogin_et_user.setTextColor(Color.BLACK);
			daldara_defaultlogin_et_user.setText(firstUserInfo.getUsername());
			// 初始化密码输入框
			daldara_defaultlogin_et_pwd.setTextColor(Color.BLACK);
			// A password of "0" means none was saved, so the field is cleared instead of showing
			// that digit.
			if (!firstUserInfo.getPassword().equals("0")) {
				daldara_defaultlogin_et_pwd.setText(firstUserInfo.getPassword());
			} else {
				daldara_defaultlogin_et_pwd.setText("");
			}

			// 账号列表初始化
			daldara_defaultlogin_userlist.setAdapter(new AccountBaseAdapter(
					activity, userList));
			daldara_defaultlogin_userlist
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int i, long l) {
							// i indexes userList directly because the adapter shares that list.
							firstUserInfo = userList.get(i);

							daldara_defaultlogin_et_user.setTextColor(Color.BLACK);
							daldara_defaultlogin_et_user.setText(firstUserInfo
									.getUsername());
							daldara_defaultlogin_et_pwd.setTextColor(Color.BLACK);
							if (!firstUserInfo.getPassword().equals("0")) {
								daldara_defaultlogin_et_pwd
										.setText(firstUserInfo.getPassword());
							} else {
								daldara_defaultlogin_et_pwd.setText("");
							}

							// A tap on an item acts like the arrow: the list is open at this
							// point, so it closes and the arrow rotates back.
							if (is_clockwise) {
								daldara_defaultlogin_userlist
										.setVisibility(View.VISIBLE);
								fromRotate = 0;
								toRotate = 180;
							} else {
								daldara_defaultlogin_userlist
										.setVisibility(View.GONE);
								fromRotate = 180;
								toRotate = 0;
							}
							buttonAnimation();
						}
					});
		}
	}

	// 创建自定义账号列表写入Adapter
	private class AccountBaseAdapter extends BaseAdapter {

		/**
		 * context serves id lookups inside rows, data is the shared userList, and inflater builds
		 * new rows.
		 */
		private Context context;
		private List<DaldaRaUserInfo> data;
		private LayoutInflater inflater;

		public AccountBaseAdapter(Context context, List<DaldaRaUserInfo> data) {
			this.context = context;
			this.data = data;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Counts the shared list, so removals by the delete handler show once
			// notifyDataSetChanged runs.
			return data.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row through its tag holder, inflating and looking up the four
			// child views only when convertView is null.
			ListItem listitem = null;

			if (convertView == null) {
				convertView = inflater.inflate(activity.getResources()
						.getIdentifier("daldara_account_info", "layout", activity.getPackageName()),
						null);

				listitem = new ListItem();
				listitem.name = (TextView) convertView
						.findViewById(context
								.getResources()
								.getIdentifier(
										"daldara_default_login_list_user_name",
										"id", context.getPackageName()));
				listitem.lasttime = (TextView) convertView
						.findViewById(context
								.getResources()
								.getIdentifier(
										"daldara_default_login_list_lasttime",
										"id", context.getPackageName()));
				listitem.smrz = (TextView) convertView.findViewById(context
						.getResources().getIdentifier(
								"daldara_default_login_list_smrz", "id",
								context.getPackageName()));
				listitem.delete = (ImageView) convertView
						.findViewById(context
								.getResources()
								.getIdentifier(
										"daldara_default_login_list_delete_user",
										"id", context.getPackageName()));
				convertView.setTag(listitem);
			} else {
				listitem = (ListItem) convertView.getTag();
			}

			// Every field is bound on each call, because a recycled row still holds the previous
			// user's text and colours.
			final DaldaRaUserInfo userInfo = data.get(position);
			listitem.name.setTextColor(0xff737373);
			listitem.name.setText(String.format(
					activity.getResources().getString(activity.getResources()
							.getIdentifier("daldara_list_name", "string", activity.getPackageName())),
					userInfo.getUsername()));
			listitem.lasttime.setTextColor(0xff737373);
			listitem.lasttime.setText(String.format(
					activity.getResources().getString(activity.getResources()
							.getIdentifier("daldara_list_time", "string", activity.getPackageName())),
					DaldaRaUtils.timeStampToDate(userInfo.getLogintime(), null)));

			// The verification label shows only when DaldaRaImp enables it: blue text for a passed
			// check, red otherwise. INVISIBLE hides it but keeps its layout space.
			if (DaldaRaImp.instance().isShowRzxx()) {
				listitem.smrz.setVisibility(View.VISIBLE);
				if (userInfo.isSMRZSuccess()){
					listitem.smrz.setTextColor(0xff33b5e5);
					listitem.smrz.setText(activity
							.getResources()
							.getString(
									activity.getResources().getIdentifier(
											"daldara_list_smrz_1", "string",
											activity.getPackageName())));
				}else{
					listitem.smrz.setTextColor(0xffff4444);
					listitem.smrz.setText(activity
							.getResources()
							.getString(
									activity.getResources().getIdentifier(
											"daldara_list_smrz_2", "string",
											activity.getPackageName())));
				}
			} else {
				listitem.smrz.setVisibility(View.INVISIBLE);
			}

			final String username = userInfo.getUsername();
			// The listener is rebuilt on each bind, so position is the index at the latest bind;
			// notifyDataSetChanged after a removal rebinds rows with fresh indexes.
			listitem.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The record is deleted from the database by name before the list entry is
					// removed.
					UserDBManager.getInstance().deleteUserInfo(
							userInfo.username);

					Log.d("kxd", "username = " + username);
					Log.d("kxd", "et_user = "
							+ daldara_defaultlogin_et_user.getText().toString());
					// If the deleted user is the one in the account field, the fields move to the
					// new first user, or are cleared when none remain. Example: saved users A, B,
					// C with A shown; deleting A shows B, deleting C leaves A.
					if (username.equals(daldara_defaultlogin_et_user.getText()
							.toString())) {
						data.remove(position);
						if (data.size() > 0) {
							firstUserInfo = data.get(0);
							daldara_defaultlogin_et_user.setTextColor(Color.BLACK);
							daldara_defaultlogin_et_user
									.setText(firstUserInfo.getUsername());
							daldara_defaultlogin_et_pwd.setTextColor(Color.BLACK);
							if (!firstUserInfo.getPassword().equals("0")) {
								daldara_defaultlogin_et_pwd
										.setText(firstUserInfo.getPassword());
							} else {
								daldara_defaultlogin_et_pwd.setText("");
							}
						} else {
							daldara_defaultlogin_et_user.setText("");
							daldara_defaultlogin_et_pwd.setText("");
						}
					} else {
						data.remove(position);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public final class ListItem {
			public TextView name;
			public TextView smrz;
			public TextView lasttime;
			public ImageView delete;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns true for every key without acting on it.
		return true;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {

		// 子界面返回结果码10时，直接关闭登录界面
		if (requestCode == 1 && resultCode == 10) {
			// Result 10 from any request-code-1 child screen closes the login screen.
			activity.finish();
		}
		
		// Phone verification passed: the login completes from the shared fields that the start
		// method left.
		if(requestCode==2 && resultCode==30){
			dealLoginSuccessResult();
		}
		
		// Result 40 only closes the loading dialog and leaves this screen open.
		if(requestCode==2 && resultCode==40){
			dialog.dismiss();
		}
	}

	@Override
	public boolean onBackPressed() {
		// nothing to do
		return true;
	}

	@Override
	public void onDestory() {
		// nothing to do
	}

	@Override
	public void onResume() {
		// nothing to do
	}

	@Override
	public int getIdentifier(String name, String type) {
		// Resolves a resource id by name and type in the host package; Resources.getIdentifier
		// returns 0 when no such resource exists.
		return activity.getResources().getIdentifier(name, type,
				activity.getPackageName());
	}

	// 延时两秒关闭登录界面
	private void delayTwoSeconds() {
		// Sleeps 2000 ms on a new thread so the UI thread is not blocked, then sends what = 1; the
		// handler dismisses the dialog and finishes the activity on its own thread. An interrupt
		// cuts the wait short but the message is still sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 按钮动画
	 */
	private void buttonAnimation() {
		// 实例化Animation对象，以自身中心为旋转点
		animation = new RotateAnimation(fromRotate, toRotate,

		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		// A 500 ms rotation about the arrow's centre; fill-after keeps the arrow at the end angle
		// instead of snapping back to its layout pose.
		animation.setDuration(500);// 设置动画持续时间
		animation.setFillAfter(true);// 设置动画执行后是否停留在执行结束的状态
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Disabling arrow and list during the rotation blocks a second tap that would act
				// on the not-yet-flipped is_clockwise.
				daldara_defaultlogin_iv_arrow.setEnabled(false);
				daldara_defaultlogin_userlist.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Flipping here, at the end, is what makes the next tap open or close the list.
				if (is_clockwise) {
					is_clockwise = false;
				} else {
					is_clockwise = true;
				}
				daldara_defaultlogin_iv_arrow.setEnabled(true);
				daldara_defaultlogin_userlist.setEnabled(true);
			}
		});
		// 将animation开始装载
		daldara_defaultlogin_iv_arrow.startAnimation(animation);
	}

	/**
	 * No permission results are handled by this screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}
}
