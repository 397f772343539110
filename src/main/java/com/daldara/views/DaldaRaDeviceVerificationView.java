/*
 * Verifies a device by requesting a code for the phone number in the launching intent and checking
 * the code the user enters against the server. The get-code button starts a 60-second resend
 * countdown. A Timer drives it, and the Timer passes each tick to a handler that updates the
 * button text on its own thread. The confirm button allows three failed checks per requested code.
 * Success creates a file for the username and finishes with result 30, and the back button
 * finishes with result 40.
 */
package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.IContainerView;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.daldara.views.zdy.DaldaRaEditText;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaDeviceVerificationView implements IContainerView {

	private ContainerActivity activity;
	private TextView daldara_deviceverification_tv1;
	private TextView daldara_deviceverification_tv2;
	private DaldaRaEditText daldara_device_verification_et_code;
	private Button daldara_deviceverification_bt_back;
	private Button daldara_device_verification_bt_getCode;
	private Button daldara_device_verification_bt_confirm;
	private String phone;
	private String username;
	private String phone_tv;
	private Timer timer;

	/**
	 * Failed checks still allowed; reset to 3 on each code request and decremented by each error
	 * reply from the server.
	 */
	private int verification_count = 3;
	/**
	 * Seconds left before the get-code button is enabled again.
	 */
	private int timeCount;

	public DaldaRaDeviceVerificationView(final ContainerActivity activity, Bundle data) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_device_verification", "layout"));

		// Both values come from the activity's launching intent rather than from the data bundle
		// passed in.
		phone = activity.getIntent().getStringExtra("phone");
		username = activity.getIntent().getStringExtra("username");

		// Only 11-character numbers are masked. For example, 12345678901 becomes 123xxxx8901,
		// keeping the first three and last four characters.
		if (phone.length() == 11) {
			phone_tv = phone.substring(0, 3) + "xxxx" + phone.substring(7);
		}

		daldara_deviceverification_tv1 = (TextView) activity.findViewById(getIdentifier("daldara_deviceverification_tv1", "id"));
		daldara_deviceverification_tv1.setText(String.format(activity.getResources().getString(getIdentifier("daldara_device_verification_msg1", "string")), phone_tv));

		daldara_deviceverification_tv2 = (TextView) activity.findViewById(getIdentifier("daldara_deviceverification_tv2", "id"));
		daldara_deviceverification_tv2.setVisibility(View.INVISIBLE);

		daldara_device_verification_et_code = (DaldaRaEditText) activity.findViewById(getIdentifier("daldara_device_verification_et_code", "id"));

		daldara_deviceverification_bt_back = (Button) activity.findViewById(getIdentifier("daldara_deviceverification_bt_back", "id"));
		daldara_deviceverification_bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result code 40 marks this exit, distinct from the 30 set after a successful
				// check.
				activity.setResult(40, intent);
				activity.finish();
			}
		});

		daldara_device_verification_bt_getCode = (Button) activity.findViewById(getIdentifier("daldara_device_verification_bt_getCode", "id"));
		daldara_device_verification_bt_getCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				verification_count = 3;
				daldara_deviceverification_tv2.setVisibility(View.INVISIBLE);
				// The button is disabled for the request and enabled again on every failure path;
				// on success it stays disabled until the countdown ends.
				daldara_device_verification_bt_getCode.setEnabled(false);
				if (phone.length() == 0) {
					daldara_device_verification_bt_getCode.setEnabled(true);
					// The int overload of Toast.makeText takes a string resource ID.
					Toast.makeText(activity, getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
				} else {
					DaldaRaWebApi.getInstance().daldaraGetDeviceVerificationCode(phone, new DaldaRaWebResult() {

						@Override
						public void result(String res) {
							try {
								JSONObject json = new JSONObject(res);
								if (json.has("error")) {
									daldara_device_verification_bt_getCode.setEnabled(true);
									DaldaRaUtils.showToastMsg(activity, json.optString("error"), Toast.LENGTH_SHORT);
								} else {
									startTimer();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								daldara_device_verification_bt_getCode.setEnabled(true);
							}
						}
					});
				}
			}
		});
		daldara_device_verification_bt_confirm = (Button) activity.findViewById(getIdentifier("daldara_device_verification_bt_confirm", "id"));
		daldara_device_verification_bt_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (daldara_device_verification_et_code.getText().toString().length() == 0) {
					Toast.makeText(activity, getIdentifier("daldara_no_code", "string"), Toast.LENGTH_SHORT).show();
				} else if (verification_count <= 0) {
					// Once three checks have failed, no further request is sent until a new code
					// is fetched.
					DaldaRaUtils.showToastMsg(activity, getIdentifier("daldara_device_verification_fail", "string"));
				} else {
					DaldaRaWebApi.getInstance().daldaraCheckDeviceVerificationCode(phone, daldara_device_verification_et_code.getText().toString(), new DaldaRaWebResult() {

						@Override
						public void result(String res) {
							try {
								JSONObject json = new JSONObject(res);
								if (json.has("error")) {
									verification_count--;
									// Trace from 3: errors leave 2, 1, then 0 attempts, each shown
									// in tv2; the next click hits the <= 0 guard instead of the
									// server.
									if (verification_count >= 0) {
										daldara_deviceverification_tv2.setVisibility(View.VISIBLE);
										daldara_deviceverification_tv2.setText(String.format(activity.getResources().getString(getIdentifier("daldara_device_verification_msg2", "string")),
												verification_count));
									}
									DaldaRaUtils.showToastMsg(activity, json.optString("error"), Toast.LENGTH_SHORT);
								} else {
									DaldaRaUtils.showToastMsg(activity, getIdentifier("daldara_device_verification_success", "string"));
									DaldaRaUtils.createFile("", username);
									Intent intent = new Intent();
									activity.setResult(30, intent);
									activity.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
				}

			}
		});
	}

	/**
	 * Timer ticks run on a background thread, so each tick only posts a message with arg1 0; the
	 * first tick comes after 1 s, then one every second.
	 */
	private void startTimer() {
		timer = new Timer();
		timeCount = 60;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	/**
	 * Bound to the constructing thread's Looper. Each tick decrements timeCount, so the first tick
	 * shows 59, and after 60 ticks, about 60 s, the button is enabled again with its label reset.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				timeCount--;
				if (timeCount <= 0) {
					timer.cancel();
					// Nulling the field lets onDestory skip a timer that has already finished.
					timer = null;
					daldara_device_verification_bt_getCode.setEnabled(true);
					daldara_device_verification_bt_getCode.setText(activity.getResources().getString(getIdentifier("daldara_get_code", "string")));
				} else {
					daldara_device_verification_bt_getCode.setText(String.format(activity.getResources().getString(getIdentifier("daldara_get_code_second", "string")), timeCount));
				}

			}
		}

	};

	@Override
	public void onResume() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key code returns true, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestory() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public int getIdentifier(String name, String res) {
		return activity.getResources().getIdentifier(name, res, activity.getPackageName());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

}
