/*
 * Runs a phone-number-and-password login screen as a support Fragment, looking up its layout,
 * views and strings by name at runtime. When the password field gains focus, two server calls run
 * in turn: one checks the number's format and one checks whether it is registered, and together
 * they show or hide a layout block. The login button checks that both fields are filled, shows a
 * loading dialog and calls loginByPhoneAndPwd. On success the screen either completes the login at
 * once or, when device verification is on, first checks the device and the bound phone.
 * dealLoginSuccessResult reads the username, pwd, loginInfo and dialog fields that startPhoneLogin
 * sets, so it can only run after a login attempt has succeeded.
 */
package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoneLoginByPwd extends Fragment {
    private DaldaRaEditText daldara_phone_login_by_pwd_et_phone, daldara_phone_login_by_pwd_et_pwd;
    private RelativeLayout daldara_phone_login_by_pwd_rl2;
    /**
     * A new dialog is created for each login attempt. It is dismissed when the login fails, when
     * the server returns an error, when verification returns result 40, or at the end of a
     * successful login.
     */
    private DaldaRaLoadingDialog dialog;
    private Button daldara_phone_login_by_pwd_bt_login;
    private TextView daldara_phone_login_by_pwd_tv_forgetpwd, daldara_phone_login_by_pwd_tv_register;
    /**
     * startPhoneLogin fills these fields. dealLoginSuccessResult reads them later, possibly only
     * after the device-verification screen has returned.
     */
    private String username, pwd, loginInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without a parent, so layout params on the layout's root element are
        // not applied.
        View view = inflater.inflate(getIdentifier("daldara_phone_login_by_pwd_view", "layout"), null);
        daldara_phone_login_by_pwd_et_phone = (DaldaRaEditText) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_et_phone", "id"));
        daldara_phone_login_by_pwd_et_pwd = (DaldaRaEditText) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_et_pwd", "id"));
        // Each time the password field gains focus, both server checks are sent again with the
        // current phone text.
        daldara_phone_login_by_pwd_et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    checkPhoneRegister();
                }
            }
        });
        daldara_phone_login_by_pwd_bt_login = (Button) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_bt_login", "id"));
        daldara_phone_login_by_pwd_bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the number's format is checked by the server in
                // checkPhoneRegister.
                if (daldara_phone_login_by_pwd_et_phone.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), getIdentifier("daldara_no_phone", "string"), Toast.LENGTH_SHORT).show();
                } else if (daldara_phone_login_by_pwd_et_pwd.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), getIdentifier("daldara_no_password", "string"), Toast.LENGTH_SHORT).show();
                } else {
                    startPhoneLogin();
                }
            }
        });
        daldara_phone_login_by_pwd_rl2 = (RelativeLayout) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_rl2", "id"));
        // The block stays hidden until the server reports that the typed number is registered.
        daldara_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
        daldara_phone_login_by_pwd_tv_forgetpwd = (TextView) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_tv_forgetpwd", "id"));
        daldara_phone_login_by_pwd_tv_forgetpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // FUNCTION_CODE tells ContainerActivity which screen to show. The activity is
                // started from the host activity, so request code 1 goes back to the host's result
                // handler, not to this fragment's onActivityResult, which handles only request
                // code 2.
                bundle.putInt("FUNCTION_CODE", 5);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), ContainerActivity.class);
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(0, 0);
            }
        });
        daldara_phone_login_by_pwd_tv_register = (TextView) view.findViewById(getIdentifier("daldara_phone_login_by_pwd_tv_register", "id"));
        daldara_phone_login_by_pwd_tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Opens the same container with code 2 instead of 5, following the same result
                // path as the forgot-password link.
                bundle.putInt("FUNCTION_CODE", 2);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), ContainerActivity.class);
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        return view;
    }

    // 判断是否可进入下一步
    private void checkPhoneRegister() {
        // The final copy gives both nested callbacks the number as it was when focus was gained,
        // even if the field is edited before the replies arrive.
        final String phoneString = daldara_phone_login_by_pwd_et_phone.getText().toString();
        // 判断手机号码格式是否正确，若正确则判断该手机号是否注册
        DaldaRaWebApi.getInstance().daldaraJudgePhoneNum(phoneString, new DaldaRaWebResult() {
            @Override
            public void result(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    // Only the presence of the "ok" key counts; its value is never read. Any other
                    // reply hides the block and shows the error toast.
                    if (json.has("ok")) {
                        DaldaRaWebApi.getInstance().daldaraCheckPhoneNumRegister(phoneString, DaldaRaImp.instance().getImei(),
                                DaldaRaImp.instance().getAppKey(), DaldaRaImp.instance().getAppChannel(), new DaldaRaWebResult() {
                                    @Override
                                    public void result(String res) {
                                        try {
                                            JSONObject json = new JSONObject(res);
                                            // An "ok" key shows the block; its absence hides it
                                            // again, so an earlier positive result does not stay
                                            // visible for a different number.
                                            if (json.has("ok")) {
                                                daldara_phone_login_by_pwd_rl2.setVisibility(View.VISIBLE);
                                            } else {
                                                daldara_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } else {
                        daldara_phone_login_by_pwd_rl2.setVisibility(View.INVISIBLE);
                        // The toast is posted through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getIdentifier("daldara_error_phone", "string"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // If the reply cannot be parsed, the block keeps its current visibility and
                    // nothing is shown to the user.
                    e.printStackTrace();
                }
            }
        });
    }

    // 手机号登录
    private void startPhoneLogin() {
        // 显示登录加载框
        dialog = new DaldaRaLoadingDialog(getActivity(), getActivity().getResources().getString(getIdentifier("daldara_start_to_login", "string")));
        // The dialog stays visible through every later step until one of the dismiss paths runs.
        dialog.show();

        username = daldara_phone_login_by_pwd_et_phone.getText().toString();
        pwd = daldara_phone_login_by_pwd_et_pwd.getText().toString();

        DaldaRaUtils.loginByPhoneAndPwd(getActivity(), username, pwd, new DaldaRaCommonResult() {
            @Override
            public void onSuccess(String info) {
                loginInfo = info;
                // With verification off, the login finishes at once. With it on, checkDevice
                // decides whether the login finishes directly or goes through phone verification.
                if (!DaldaRaImp.instance().getDeviceVerificationFlag()) {
                    dealLoginSuccessResult();
                } else {
                    checkDevice(username);
                }
            }

            @Override
            public void onFailed(String info) {
                // The server's failure message is shown as it is, and the screen stays open for
                // another try.
                dialog.dismiss();
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 判断该设备是否曾经登录过
     *
     * @param username 输入的账户名
     **/
    private void checkDevice(final String username) {
        // A local record of an earlier login on this device skips the network check entirely.
        if (DaldaRaUtils.checkUserLoginOnThisDevice(username)) {
            dealLoginSuccessResult();
        } else {
            DaldaRaWebApi.getInstance().daldaraCheckIsBindPhone(username, new DaldaRaWebResult() {
                @Override
                public void result(String res) {
                    try {
                        JSONObject json = new JSONObject(res);
                        // An "error" key ends the attempt. The dialog is closed and the login is
                        // not completed.
                        if (json.has("error")) {
                            dialog.dismiss();
                            DaldaRaUtils.showToastMsg(getActivity(), json.optString("error"), Toast.LENGTH_SHORT);
                        } else {
                            // optString returns "" for a missing key, so an absent or empty phone
                            // both mean no phone is bound. The user sees a notice and is logged in
                            // without verification.
                            if (json.optString("phone") == null || json.optString("phone").equals("")) {
                                // 未绑定手机，提示后直接登录
                                DaldaRaUtils.showToastMsg(getActivity(), getIdentifier("daldara_device_verification_msg3", "string"));
                                dealLoginSuccessResult();
                            } else {
                                // For a bound phone, the phone and username are passed to the
                                // verification screen, FUNCTION_CODE 10. The loading dialog stays
                                // open while that screen runs.
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("phone", json.optString("phone"));
                                bundle.putString("username", username);
                                bundle.putInt("FUNCTION_CODE", 10);
                                intent.putExtras(bundle);
                                intent.setClass(getActivity(), ContainerActivity.class);
                                // This is the fragment's own startActivityForResult, so the result
                                // with request code 2 comes back to onActivityResult below.
                                startActivityForResult(intent, 2);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 30 means verification passed, so the login completes. Result 40 means the user
        // came back to this screen, so only the dialog is closed. Any other result code leaves the
        // dialog showing.
        if (requestCode == 2 && resultCode == 30) {
            dealLoginSuccessResult();
        }
        if (requestCode == 2 && resultCode == 40) {
            dialog.dismiss();//设备验证返回登录界面
        }
    }

    // 登录成功
    private void dealLoginSuccessResult() {
        try {
            // loginInfo must hold "username" and "userid". getString throws if either is missing,
            // which jumps to the catch below: the dialog stays open and the activity is not
            // finished.
            JSONObject obj = new JSONObject(loginInfo);
            // 缓存到本地
            UserDBManager.getInstance().addNormalUserInfo(obj.getString("username"), pwd, "0", "1", "1", obj.optString("isidentity"));
            // 欢迎返回
            Toast toast = Toast.makeText(getActivity(), String.format(getActivity() .getResources().getString(getIdentifier("daldara_welcome_back", "string")), username), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            // 创建本地文件
            DaldaRaUtils.createFile("", username);
            // 发送心跳
            DaldaRaWebApi.getInstance().daldaraSendHeartData(obj.getString("userid"), getActivity().getPackageName(), new DaldaRaWebResult() {
                @Override
                public void result(String res) {
                }
            });
            // 登录成功回调
            DaldaRaImp.instance().getDaldaRaCb().onLoginSuccess(obj);

            // After the callback, result code 10 is returned to the caller and the host activity
            // is closed.
            dialog.dismiss();
            Intent intent = new Intent();
            getActivity().setResult(10, intent);
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getIdentifier(String name, String type) {
        // Resources are looked up by name in the host app's package. getIdentifier returns 0 when
        // no such resource exists, and the fragment must be attached, because getActivity is used.
        return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
    }
}
