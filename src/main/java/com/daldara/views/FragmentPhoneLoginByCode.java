/*
 * Runs a login screen where the user signs in with a phone number and a one-time code, with links
 * out to the password-recovery and registration screens. Every tap or focus event goes through
 * checkPhoneRegister. It makes two chained web calls, then either toggles the rl2 panel or
 * continues to getCode or startPhoneLogin. A successful code request starts a Timer whose ticks
 * reach the Handler as messages, and the Handler counts timeCount down on the button. Layouts,
 * views and strings are found by name through getIdentifier, so each step needs the fragment to be
 * attached to an activity.
 */
package com.daldara.views;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneLoginByCode extends Fragment{
	
	private DaldaRaEditText daldara_phone_login_by_code_et_phone;
	private DaldaRaEditText daldara_phone_login_by_code_et_code;
	private Button daldara_phone_login_by_code_bt_login;
	private Button daldara_phone_login_by_code_bt_getCode;
	private RelativeLayout daldara_phone_login_by_code_rl2;
	private TextView daldara_phone_login_by_code_tv_forgetpwd;
	private TextView daldara_phone_login_by_code_tv_register;
	
	private int timeCount;											//seconds left before a new code can be requested
	/**
	 * Non-null only while a countdown runs; set to null by the handler at zero, on detach, or
	 * after a successful login.
	 */
	private Timer timer;
	
	/**
	 * Receives the Timer's once-a-second messages; only arg1 == 0 is handled, and each message
	 * takes one second off timeCount.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.arg1) {
			case 0:
				
				// Once the fragment has left its activity, no resources can be read, so the
				// countdown is stopped instead of updating the button.
				if(getActivity() == null){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
					return;
				}
				
				timeCount--;
				
				// Example: startTimer sets 60, the first tick shows 59, and the sixtieth tick
				// reaches 0, which cancels the timer and re-enables the button with its plain
				// label.
				if(timeCount<=0){
					timer.cancel();
					timer = null;
					daldara_phone_login_by_code_bt_getCode.setEnabled(true);
					daldara_phone_login_by_code_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("daldara_get_code", "string")));
				}else{
					daldara_phone_login_by_code_bt_getCode.setText(String.format(getActivity().getResources().getString(getIdentifier("daldara_get_code_second", "string")),timeCount));
				}
				break;
			}
		};
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout id is looked up by name at run time, so the layout file must exist under this
		// exact name in the host package.
		View view = inflater.inflate(getIdentifier("daldara_phone_login_by_code_view", "layout"), null);
		
		daldara_phone_login_by_code_et_phone = (DaldaRaEditText) view.findViewById(getIdentifier("daldara_phone_login_by_code_et_phone", "id"));
		daldara_phone_login_by_code_et_code = (DaldaRaEditText) view.findViewById(getIdentifier("daldara_phone_login_by_code_et_code", "id"));
		// Focusing the code field runs the check with action 0, which only refreshes the rl2
		// panel's visibility and never requests a code or logs in.
		daldara_phone_login_by_code_et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus){
					checkPhoneRegister(0);
				}
			}
		});
		
		daldara_phone_login_by_code_bt_login = (Button) view.findViewById(getIdentifier("daldara_phone_login_by_code_bt_login", "id"));
		daldara_phone_login_by_code_bt_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty code is rejected here before any network call, so startPhoneLogin only
				// re-checks the phone field.
				if(daldara_phone_login_by_code_et_code.getText().toString().length() == 0){
					Toast.makeText(getActivity(), getIdentifier("daldara_no_code", "string"), Toast.LENGTH_SHORT).show();
					return;
				}
				
				checkPhoneRegister(2);
			}
		});
		
		daldara_phone_login_by_code_bt_getCode = (Button) view.findViewById(getIdentifier("daldara_phone_login_by_code_bt_getCode", "id"));
		daldara_phone_login_by_code_bt_getCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkPhoneRegister(1);
			}
		});
		
		daldara_phone_login_by_code_rl2 = (RelativeLayout) view.findViewById(getIdentifier("daldara_phone_login_by_code_rl2", "id"));
		// Hidden until checkPhoneRegister gets an "ok" from the second web call.
		daldara_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
		daldara_phone_login_by_code_tv_forgetpwd = (TextView) view.findViewById(getIdentifier("daldara_phone_login_by_code_tv_forgetpwd", "id"));
		daldara_phone_login_by_code_tv_forgetpwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// FUNCTION_CODE tells ContainerActivity which screen to show; this link passes 5
				// and the register link passes 2.
				bundle.putInt("FUNCTION_CODE", 5);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), ContainerActivity.class);
				// Started from the activity, not the fragment, so the result with request code 1
				// reaches the activity's onActivityResult.
				getActivity().startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		daldara_phone_login_by_code_tv_register = (TextView) view.findViewById(getIdentifier("daldara_phone_login_by_code_tv_register", "id"));
		daldara_phone_login_by_code_tv_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FUNCTION_CODE", 2);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), ContainerActivity.class);
				getActivity().startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		return view;
	}
	
	/**
	 * Validates the phone number and checks whether it is registered.
	 * For an unregistered number, action 1 requests a code and action 2 logs in.
	 */
	private void checkPhoneRegister(final int action){
		final String phoneString = daldara_phone_login_by_code_et_phone.getText().toString();
		
		// Only empty input is refused here; whether the format is valid is left to the server's
		// judge call.
		if(phoneString.length() == 0){
			Toast.makeText(getActivity(), getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(phoneString, new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				
				try {
					JSONObject responseObj = new JSONObject(res);
					
					// The first response must contain "ok" for the number to be accepted;
					// otherwise the panel is hidden, an error toast is posted to the UI thread,
					// and the action is dropped.
					if(!responseObj.has("ok")){
						daldara_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getActivity(), getIdentifier("daldara_error_phone", "string"), Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					
					// Sends the number together with the device IMEI, app key and channel held by
					// DaldaRaImp.
					DaldaRaWebApi.getInstance().daldaraCheckPhoneNumRegister(phoneString, 
							DaldaRaImp.instance().getImei(), DaldaRaImp.instance().getAppKey(), 
							DaldaRaImp.instance().getAppChannel(), new DaldaRaWebResult() {
						
						@Override
						public void result(String res) {
							try {
								JSONObject responseObj = new JSONObject(res);
								
								// An "ok" here shows rl2 and ends the chain, so neither getCode
								// nor startPhoneLogin runs for such numbers; they run only when
								// "ok" is absent.
								if(responseObj.has("ok")){
									daldara_phone_login_by_code_rl2.setVisibility(View.VISIBLE);
									return;
								}else{
									daldara_phone_login_by_code_rl2.setVisibility(View.INVISIBLE);
								}
								
								// Action 0 falls through both branches and does nothing more.
								if(action == 1){
									getCode();
								}else if(action == 2){
									startPhoneLogin();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	private void startTimer(){
		timer = new Timer();
		timeCount = 60;
		// The first tick comes after one second and ticks repeat each second; the TimerTask only
		// posts a message so that the button is changed by the Handler.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1000,1000);
		
	}
	
	/**
	 * Requests a login code for the entered phone number.
	 */
	private void getCode(){
		String phoneNumber = daldara_phone_login_by_code_et_phone.getText().toString().trim();
		
		if(phoneNumber.length() == 0){
			Toast.makeText(getActivity(), getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Disabled before the request so repeated taps cannot send several code requests; it stays
		// disabled through the countdown until the Handler enables it.
		daldara_phone_login_by_code_bt_getCode.setEnabled(false);
		
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("daldara_start_to_getcode", "string")));
		dialog.show();
		
		DaldaRaWebApi.getInstance().daldaraRequestPhoneLoginCode(phoneNumber, new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				
				try {
					JSONObject json = new JSONObject(res);
					
					// An "error" key re-enables the button and shows the server's message; any
					// other parsed reply counts as success and starts the 60-second countdown.
					if(json.has("error")){
						daldara_phone_login_by_code_bt_getCode.setEnabled(true);
						Toast.makeText(getActivity(), json.optString("error"), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
					else{
						dialog.dismiss();
						startTimer();
					}
				} catch (JSONException e) {
					// Unparseable replies restore the button so the user can try again.
					e.printStackTrace();
					dialog.dismiss();
					daldara_phone_login_by_code_bt_getCode.setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Logs in with the phone number and the received code.
	 */
	private void startPhoneLogin(){
		if(daldara_phone_login_by_code_et_phone.getText().toString().length() == 0){
			Toast.makeText(getActivity(), getIdentifier("daldara_no_code", "string"), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final DaldaRaLoadingDialog dialog = new DaldaRaLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("daldara_start_to_getcode", "string")));
		dialog.show();
		
		final String username = daldara_phone_login_by_code_et_phone.getText().toString();
		
		Cursor cursor = UserDBManager.getInstance().searchNormalUserInfoByUserName(username);
		
		// With no stored row the password saved on success is the string "0"; otherwise the stored
		// password for this user name is kept.
		final String password = cursor == null ? "0" : cursor.getString(cursor.getColumnIndex("password"));
		if(cursor != null){
			cursor.close();
		}
		
		// Both fields are trimmed for the login call, while username above is kept untrimmed for
		// the local database and the welcome text.
		DaldaRaUtils.loginByPhoneAndCode(getActivity(), daldara_phone_login_by_code_et_phone.getText().toString().trim(),
				daldara_phone_login_by_code_et_code.getText().toString().trim(), new DaldaRaCommonResult() {
					
					@Override
					public void onSuccess(String info) {
						try {
							JSONObject obj = new JSONObject(info);
							// Saves or refreshes the local user row, copying the server's
							// "isidentity" flag, or an empty string if the key is absent.
							UserDBManager.getInstance().addNormalUserInfo(username, password, "0", "1", "1",obj.optString("isidentity"));
							
							Toast toast = Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(getIdentifier("daldara_welcome_back", "string")),username), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
							
							DaldaRaUtils.createFile("", username);
							
							// getString throws if "userid" is missing, which jumps to the catch
							// and skips the dialog dismissal, the callback and the finish below.
							DaldaRaWebApi.getInstance().daldaraSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new DaldaRaWebResult() {
								
								@Override
								public void result(String res) {}
							});
							dialog.dismiss();
							
							// The host app's callback gets the whole login response object.
							DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);
							
							//stop the countdown and reset the get-code button
							if(timer != null){
								timer.cancel();
								timer = null;
							}
							daldara_phone_login_by_code_bt_getCode.setEnabled(true);
							daldara_phone_login_by_code_bt_getCode.setText(getActivity().getResources().getString(getIdentifier("daldara_get_code", "string")));
							
							Intent intent = new Intent();
							// Result code 10 tells the calling activity that login succeeded
							// before this screen closes.
							getActivity().setResult(10, intent);
							getActivity().finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailed(String info) {
						// The dialog is closed and the failure text from the utility is shown as
						// it is; the timer and button are left as they were.
						dialog.dismiss();
						Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Resolves a resource id by name and type in the host package; Android returns 0 when no such
	 * resource exists, and getActivity() must not be null.
	 */
	private int getIdentifier(String name,String type){
		return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
	}
}
