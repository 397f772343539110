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
import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.daldara.views.zdy.DaldaRaEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：手机注册的界面UI
 */
public class FragmentPhoneReg extends Fragment{

	//声明控件
	private DaldaRaEditText daldara_phone_register_et_phone;
	private DaldaRaEditText daldara_phone_register_et_code;
	private DaldaRaEditText daldara_phone_register_et_pwd1;
	private DaldaRaEditText daldara_phone_register_et_pwd2;
	//获取验证码按钮
	private Button daldara_phone_register_bt_getCode;
	//注册按钮
	private Button daldara_phone_register_bt_register;
	//同意用户协议按钮
	private Button daldara_phone_register_bt_agree;
	//用户协议
	private TextView daldara_phone_register_tv_agree2;
	//默认选择同意用户协议
	private boolean daldara_agree = true;
	private RelativeLayout daldara_phone_register_rl5;

	private int timeCount;		//再次获取验证码前的剩余秒数
	private Timer timer;

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(this.getIdentifier("daldara_phone_register_view", "layout"), null);

		daldara_phone_register_et_phone = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_phone_register_et_phone", "id"));
		daldara_phone_register_et_code = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_phone_register_et_code", "id"));
		daldara_phone_register_et_pwd1 = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_phone_register_et_pwd1", "id"));
		daldara_phone_register_et_pwd2 = (DaldaRaEditText) view.findViewById(this.getIdentifier("daldara_phone_register_et_pwd2", "id"));
		daldara_phone_register_bt_getCode = (Button) view.findViewById(this.getIdentifier("daldara_phone_register_bt_getCode", "id"));
		daldara_phone_register_bt_getCode.setOnClickListener(new OnClickListener() {//获取验证码

			@Override
			public void onClick(View v) {
				if(daldara_phone_register_et_phone.getText().toString().trim().length() == 0){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				checkPhoneRegister();
			}
		});
		daldara_phone_register_bt_register = (Button) view.findViewById(this.getIdentifier("daldara_phone_register_bt_register", "id"));
		daldara_phone_register_bt_register.setOnClickListener(new OnClickListener() {//注册

			@Override
			public void onClick(View v) {
				String password = daldara_phone_register_et_pwd1.getText().toString();
				if(!daldara_agree){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_agree_toast", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daldara_phone_register_et_phone.getText().toString().trim().length() == 0){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daldara_phone_register_et_code.getText().toString().trim().length() == 0){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_no_code", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(password.length() == 0){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_no_password", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(daldara_phone_register_et_pwd2.getText().toString().length() == 0){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_no_password", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!password.equals(daldara_phone_register_et_pwd2.getText().toString())){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_password_diff", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				if(password.length() < 6 || password.length() > 20){
					Toast.makeText(getActivity(), FragmentPhoneReg.this.getIdentifier("daldara_password_length_too_short", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				doRegisterAction();
			}
		});
		daldara_phone_register_bt_agree = (Button) view.findViewById(this.getIdentifier("daldara_phone_register_bt_agree", "id"));
		daldara_phone_register_bt_agree.setOnClickListener(new OnClickListener() {//同意用户协议

			@Override
			public void onClick(View v) {
				if(daldara_agree){
					daldara_agree = false;
					daldara_phone_register_bt_agree.setBackgroundResource(FragmentPhoneReg.this.getIdentifier("daldara_bt_not_agree", "drawable"));
				}else{
					daldara_agree = true;
					daldara_phone_register_bt_agree.setBackgroundResource(FragmentPhoneReg.this.getIdentifier("daldara_bt_agree", "drawable"));
				}
			}
		});
		daldara_phone_register_tv_agree2 = (TextView) view.findViewById(this.getIdentifier("daldara_phone_register_tv_agree2", "id"));
		daldara_phone_register_tv_agree2.setOnClickListener(new OnClickListener() {
			//查看用户协议
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 3);
				intent.putExtras(bundle);
				intent.setClass(FragmentPhoneReg.this.getActivity(), ContainerActivity.class);
				FragmentPhoneReg.this.getActivity().startActivityForResult(intent, 2);
				FragmentPhoneReg.this.getActivity().overridePendingTransition(0, 0);
			}
		});
		daldara_phone_register_rl5 = (RelativeLayout) view.findViewById(this.getIdentifier("daldara_phone_register_rl5", "id"));
		if(DaldaRaImp.instance().getUserAgentFlag()){
			daldara_phone_register_rl5.setVisibility(View.VISIBLE);
		}else{
			daldara_phone_register_rl5.setVisibility(View.GONE);
		}

		return view;
	}
	/***
	 * 手机号未注册时才获取注册验证码
	 */
	private void checkPhoneRegister(){
		final String phoneString = daldara_phone_register_et_phone.getText().toString().trim();
		DaldaRaWebApi.getInstance().daldaraCheckPhoneNumRegister(phoneString, DaldaRaImp.instance().getImei(),
				DaldaRaImp.instance().getAppKey(), DaldaRaImp.instance().getAppChannel(), new DaldaRaWebResult() {

			@Override
			public void result(String res) {
				try {
					JSONObject json = new JSONObject(res);
					if(json.has("ok")){
						getCode(phoneString);
					}else{
						Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/***
	 * 获取注册验证码
	 */
	private void getCode(String phoneNumber){
		daldara_phone_register_bt_getCode.setEnabled(false);

		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_getcode", "string")));
		dialog.show();

		DaldaRaWebApi.getInstance().daldaraGetPhoneRegisterCode(phoneNumber, DaldaRaImp.instance().getImei(),
				DaldaRaImp.instance().getAppKey(), new DaldaRaWebResult() {

			@Override
			public void result(String res) {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(res);
					if(json.has("error")){
						daldara_phone_register_bt_getCode.setEnabled(true);
						Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
					}else{
						startTimer();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					daldara_phone_register_bt_getCode.setEnabled(true);
				}
			}
		});
	}

	private void startTimer(){
		timer = new Timer();
		timeCount = 60;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}, 1000,1000);
	}
	/***
	 * 方法描述：向服务端发送手机注册请求
	 */
	private void doRegisterAction(){
		String phone = daldara_phone_register_et_phone.getText().toString().trim();
		String code = daldara_phone_register_et_code.getText().toString().trim();
		String password = daldara_phone_register_et_pwd1.getText().toString();
		String clientId = DaldaRaImp.instance().getAppKey();
		String imei = DaldaRaImp.instance().getImei();
		String privateKey = DaldaRaImp.instance().getAppPrivateKey();
		String channel = DaldaRaImp.instance().getAppChannel();
		String sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" + imei + "password" + password + "phone" + phone + "token" + code;
		sign = DaldaRaMD5.upperCaseMd5(sign);
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_register", "string")));
		dialog.show();
		DaldaRaWebApi.getInstance().daldaraDoPhoneRegister(phone, password, code, imei, clientId,
				DaldaRaImp.instance().getAppId(), channel, getActivity().getPackageName(), sign, new DaldaRaWebResult() {

			@Override
			public void result(String res) {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(res);
					if(json.has("error")){
						Toast.makeText(FragmentPhoneReg.this.getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
						return;
					}
					DaldaRaUtils.saveAccountPic(getActivity(), "注册", "成功！帐号信息截图已保存到相册中，帐号丢失可以查看截图找回，请妥善保管!\n为了您的帐号安全，请前往个人中心绑定手机和邮箱！", "daldara_register_rl");

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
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
		});
	}
	/***
	 * 登录方法
	 */
	private void doLoginAction(final String phone, final String pwd){
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(),
				getActivity().getResources().getString(this.getIdentifier("daldara_start_to_login", "string")));
		dialog.show();
		DaldaRaUtils.loginByPhoneAndPwd(getActivity(), phone, pwd, new DaldaRaCommonResult() {
					@Override
					public void onSuccess(String info) {
						try {
							JSONObject obj = new JSONObject(info);

							UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), pwd, "0", "1", "1", obj.optString("isidentity"));
							DaldaRaUtils.createFile("", phone);
							DaldaRaWebApi.getInstance().daldaraSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new DaldaRaWebResult() {

								@Override
								public void result(String res) {}
							});
							DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);
							dialog.dismiss();
							//停止倒计时
							if(timer != null){
								timer.cancel();
								timer = null;
							}
							Intent intent = new Intent();
							getActivity().setResult(10, intent);
							getActivity().finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(String info) {
						dialog.dismiss();
						Toast.makeText(FragmentPhoneReg.this.getActivity(), info, Toast.LENGTH_SHORT).show();

					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//界面关闭时停止倒计时
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(getActivity() == null){
				return;
			}
			if(msg.what == 0){
				doLoginAction(
				daldara_phone_register_et_phone.getText().toString().trim(),
				daldara_phone_register_et_pwd1.getText().toString());
			}else if(msg.what == 1 && timer != null){
				timeCount--;
				if(timeCount <= 0){
					timer.cancel();
					timer = null;
					daldara_phone_register_bt_getCode.setEnabled(true);
					daldara_phone_register_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("daldara_get_code", "string")));
				}else{
					daldara_phone_register_bt_getCode.setText(String.format(getActivity().getResources().getString(getIdentifier("daldara_get_code_second", "string")), timeCount));
				}
			}
		}
	};
	private int getIdentifier(String name, String type){
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
}
