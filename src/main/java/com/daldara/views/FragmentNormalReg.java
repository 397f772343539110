/*
 * Runs a sign-up form. When the view is created it finds every layout, view, string and drawable
 * by name, then fills the form with a random account fetched from the server. The register button
 * checks the input and sends a registration request. On success, a background thread waits two
 * seconds and posts a message to the handler. The handler logs in with whatever the username and
 * first password fields hold at that moment, stores the user locally, notifies the host callback
 * and finishes the activity with result code 10.
 */
package com.daldara.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.daldara.views.zdy.DaldaRaEditText;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/** 
* 类描述：普通注册的界面UI
 */  
public class FragmentNormalReg extends Fragment{

	//声明控件
	private DaldaRaEditText daldara_account_register_et_user;
	/**
	 * The first password field holds the value that is sent; the second is only compared with it
	 * for confirmation.
	 */
	private DaldaRaEditText daldara_account_register_et_pwd1;
	private DaldaRaEditText daldara_account_register_et_pwd2;
	//注册按钮
	private Button daldara_account_register_bt_register;
	//同意用户协议按钮
	private Button daldara_account_register_bt_agree;
	//用户协议
	private TextView daldara_account_register_tv_agree2;
	//默认选择同意用户协议
	private boolean daldara_agree = true;
	/**
	 * Holds the agreement row, which is shown or hidden from the user agent flag of DaldaRaImp.
	 */
	private RelativeLayout daldara_account_register_rl4;
	@SuppressLint("HandlerLeak") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resources are found by name in the host activity's package rather than through R
		// constants, so the layout and view names must exist there.
		View view = inflater.inflate(this.getIdentifier("daldara_account_register_view", "layout"), null);
		
		daldara_account_register_et_user = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_account_register_et_user", "id"));
		daldara_account_register_et_pwd1 = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_account_register_et_pwd1", "id"));
		daldara_account_register_et_pwd2 = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_account_register_et_pwd2", "id"));
		daldara_account_register_bt_register = (Button) view.findViewById(this.getIdentifier("daldara_account_register_bt_register", "id"));
		daldara_account_register_bt_register.setOnClickListener(new OnClickListener() {//注册
			
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is not. doRegisterAction and the
				// handler read the fields the same way, so all three see matching values.
				String username = daldara_account_register_et_user.getText().toString().trim();
				String password = daldara_account_register_et_pwd1.getText().toString();
				// The checks run in a fixed order: agreement, empty fields, password match,
				// characters, all digits, then lengths. Only the first failing check shows its
				// toast before returning.
				if(!daldara_agree){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_agree_toast", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(username.length() == 0){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_no_account", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daldara_account_register_et_pwd1.getText().toString().length() == 0){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_no_password", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daldara_account_register_et_pwd2.getText().toString().length() == 0){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_no_password", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!daldara_account_register_et_pwd1.getText().toString().equals(daldara_account_register_et_pwd2.getText().toString())){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_password_diff", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				// Only ASCII letters and digits pass, so "abc_12" fails at the underscore.
				if(!isValidUsername(username)){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_username_have_wrong_element", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				// Signs and other characters are already rejected above, so BigInteger parses only
				// all-digit names. "12345678" is refused here, while "abc123" throws and
				// validation goes on.
				try {
					new BigInteger(username);
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_username_cannot_be_number", "string"), Toast.LENGTH_SHORT).show();
					return;
				} catch (Exception e2) {
					// 不是纯数字，继续校验长度
				}
				// Both limits are inclusive, so lengths 6 to 20 pass. A name that is too long gets
				// the same toast as one that is too short.
				if(username.length() < 6 || username.length() > 20){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_username_length_too_short", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				// Leading and trailing spaces count toward the password length because the
				// password is not trimmed.
				if(password.length() < 6 || password.length() > 20){
					Toast.makeText(getActivity(), FragmentNormalReg.this.getIdentifier("daldara_password_length_too_short", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
			
				// doRegisterAction reads the fields again instead of taking the values checked
				// here.
				doRegisterAction();
			}

		});
		daldara_account_register_bt_agree = (Button) view.findViewById(this.getIdentifier("daldara_account_register_bt_agree", "id"));
		daldara_account_register_bt_agree.setOnClickListener(new OnClickListener() {//同意用户协议
			
			@Override
			public void onClick(View v) {
			// Flips the agreement flag and swaps the background drawable so the button shows the
			// current state, which starts as agreed.
			if(daldara_agree){
				daldara_agree = false;
				daldara_account_register_bt_agree.setBackgroundResource(FragmentNormalReg.this.getIdentifier("daldara_bt_not_agree", "drawable"));
			}else{
				daldara_agree = true;
				daldara_account_register_bt_agree.setBackgroundResource(FragmentNormalReg.this.getIdentifier("daldara_bt_agree", "drawable"));
			}
				
			}
		});
	daldara_account_register_tv_agree2 = (TextView) view.findViewById(this.getIdentifier("daldara_account_register_tv_agree2", "id"));
	daldara_account_register_tv_agree2.setOnClickListener(new OnClickListener() {
		//查看用户协议
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Function code 3 and request code 2 are read by ContainerActivity. The activity, not
			// this fragment, starts it, so the result goes to the activity's onActivityResult.
			bundle.putInt("FUNCTION_CODE", 3);
			intent.putExtras(bundle);
			intent.setClass(FragmentNormalReg.this.getActivity(), ContainerActivity.class);
			FragmentNormalReg.this.getActivity().startActivityForResult(intent, 2);
			// Passing zeros turns off the transition animation.
			FragmentNormalReg.this.getActivity().overridePendingTransition(0, 0);	
		}
	});
	daldara_account_register_rl4 = (RelativeLayout) view.findViewById(this.getIdentifier("daldara_account_register_rl4", "id"));
		if(DaldaRaImp.instance().getUserAgentFlag()){
			daldara_account_register_rl4.setVisibility(View.VISIBLE);
		}else{
			daldara_account_register_rl4.setVisibility(View.GONE);
		}
	
	// Runs each time the view is created, so a new random account replaces whatever the fields
	// held.
	getRandomAccount();
		return view;
	}
	/***
	 * 获取随机账号
	 */
	private void getRandomAccount(){
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_getaccount", "string")));
		dialog.show();
		DaldaRaWebApi.getInstance().daldaraGetRandomAccount(new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				// The dialog is closed before parsing, so it closes even when the response is not
				// valid JSON, which only prints a stack trace and leaves the fields unchanged.
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(res);
					// Both password fields get the same value, so a fetched account passes the
					// confirmation check without edits.
					daldara_account_register_et_user.setText(json.optString("userName"));
					daldara_account_register_et_pwd1.setText(json.optString("passWord"));
					daldara_account_register_et_pwd2.setText(json.optString("passWord"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	/*** 
	 * 方法描述：向服务端发送注册请求
	 */  
	private void doRegisterAction(){
		final String username= daldara_account_register_et_user.getText().toString().trim();
		final String password = daldara_account_register_et_pwd1.getText().toString();
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_register", "string")));
		dialog.show();
			DaldaRaUtils.register(username, password, new DaldaRaCommonResult(){

				@Override
				public void onSuccess(String info) {
					dialog.dismiss();
						try {
							JSONObject obj = new JSONObject(info);
							// Passes a message and the view name "daldara_register_rl" to
							// saveAccountPic before the delayed login is scheduled.
							DaldaRaUtils.saveAccountPic(getActivity(), "注册", "成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！", "daldara_register_rl");
							
							// The Handler was created without a Looper argument, so it runs
							// handleMessage on the thread that built this fragment, not on this
							// worker thread.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										// If the sleep is interrupted, the message is still sent,
										// only sooner.
										Thread.sleep(2000);
									
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Message message = new Message();
									message.what = 0;
									handler.sendMessage(message);
									}
							}).start();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}

				@Override
				public void onFailed(String info) {
					dialog.dismiss();
					// Shows the failure text passed to onFailed as the toast.
					Toast.makeText(FragmentNormalReg.this.getActivity(), info, Toast.LENGTH_SHORT).show();
				}
			});
	}
	/***
	 * 登录方法
	 */
	private void doLoginAction(final String username, final String pwd){
		// The dialog stays up until the login outcome is known.
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_login", "string")));
		dialog.show();
		DaldaRaUtils.sjLogin(
				username,
				pwd, false,
				new DaldaRaCommonResult() {
					@Override
					public void onSuccess(String info) {
						try {
							JSONObject obj = new JSONObject(info);
							
							// The flag values "0", "1", "0" are passed to addNormalUserInfo as
							// they are, along with the isidentity field of the login response.
							UserDBManager.getInstance().addNormalUserInfo(username, pwd, "0", "1", "0", obj.optString("isidentity"));
							DaldaRaUtils.createFile("",username);
							// getString throws if "userid" is absent. The catch only prints, so
							// the callback, the dialog dismissal and the finish below are skipped
							// in that case.
							DaldaRaWebApi.getInstance().daldaraSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new DaldaRaWebResult() {
								
								@Override
								public void result(String res) {}
							});
							// The host callback gets the full login JSON before the activity
							// closes.
							DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);
							dialog.dismiss();
							Intent intent = new Intent();
							// Result code 10 with an empty intent tells the caller that login
							// finished.
							getActivity().setResult(10, intent);
							getActivity().finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(String info) {
						dialog.dismiss();
						Toast.makeText(FragmentNormalReg.this.getActivity(), info, Toast.LENGTH_SHORT).show();

					}
				});
	
		
	}

	/**
	 * 判断是否合法用户名
	 * */
	private boolean isValidUsername(String username) {

		for (int i = 0; i < username.length(); i++) {
			char c = username.charAt(i);

			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <='z') || (c >= '0' && c <='9')) {
				continue;
			} else {
				return false;
			}
		}
		// An empty name returns true, but empty names are rejected before this method is called.
		return true;
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isAdded skips the login if the fragment was detached during the two-second delay.
			// The fields are read now, so edits made during the delay are used.
			if(msg.what == 0 && isAdded()){
				doLoginAction(
				daldara_account_register_et_user.getText().toString().trim(),
				daldara_account_register_et_pwd1.getText().toString());
			}
		}
	};
	/**
	 * Needs the fragment to be attached, since it calls getActivity. It returns 0 when no resource
	 * has that name and type.
	 */
	private int getIdentifier(String name, String type){
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
}
