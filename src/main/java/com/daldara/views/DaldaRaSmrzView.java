/*
 * Shows an identity-check form inside a ContainerActivity, taking an access token and a mode flag
 * from the launch bundle. The layout and every widget are found by resource name through
 * getIdentifier. Confirm validates the name and ID-number fields, then sends both with the token
 * through DaldaRaWebApi. The JSON reply is parsed in the result callback. The outcome is reported
 * to the callback that DaldaRaImp holds, with onSuccess("success") or a negative error code, and
 * the activity is finished on success or on close.
 */
package com.daldara.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daldara.interfaces.IContainerView;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.utils.DaldaRaImp;
import com.daldara.views.activitys.ContainerActivity;
import com.daldara.views.zdy.DaldaRaEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaSmrzView implements IContainerView {

    private TextView daldara_smrz_tv_msg;
    private DaldaRaEditText daldara_smrz_et_name;
    private DaldaRaEditText daldara_smrz_et_numbers;
    private Button daldara_smrz_bt_confirm;
    private Button daldara_smrz_bt_close;

    /**
     * Static, so every instance shares one token: each construction overwrites it, and startAuth
     * sends whichever value was set last.
     */
    private static String accesstoken;

    private int flag;
    private ContainerActivity activity;

    public DaldaRaSmrzView(ContainerActivity activity, Bundle bundle) {
        this.activity = activity;
        activity.setContentView(getIdentifier("daldara_smrz_view", "layout"));

        // A missing key gives a null token and a flag of 0, which leaves the close button visible.
        accesstoken = bundle.getString("DaldaRa_AccessToken");
        flag = bundle.getInt("DaldaRa_Identify_Flag");


        daldara_smrz_bt_close = (Button) activity.findViewById(getIdentifier("daldara_smrz_bt_close", "id"));
        daldara_smrz_bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without verifying reports -1003 before the activity finishes.
                DaldaRaImp.instance().getDaldaRaSmrzCb().onFailed(-1003);
                activity.finish();
            }
        });

        daldara_smrz_tv_msg = (TextView) activity.findViewById(getIdentifier("daldara_smrz_tv_msg", "id"));
        daldara_smrz_et_name = (DaldaRaEditText) activity.findViewById(getIdentifier("daldara_smrz_et_name", "id"));
        daldara_smrz_et_numbers = (DaldaRaEditText) activity.findViewById(getIdentifier("daldara_smrz_et_numbers", "id"));
        daldara_smrz_bt_confirm = (Button) activity.findViewById(getIdentifier("daldara_smrz_bt_confirm", "id"));
        daldara_smrz_bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAuth();
            }
        });

        // Only flag values 3 and 4 remove the close button; with it gone, the confirm path is the
        // only way out of this screen.
        if(flag == 4){
            daldara_smrz_bt_close.setVisibility(View.GONE);
        }else if(flag == 3){
            daldara_smrz_bt_close.setVisibility(View.GONE);
        }

        daldara_smrz_tv_msg.setText(DaldaRaImp.instance().getShiMingRenZhengMessage());
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty name,
     * empty number, then a trimmed number whose length is not exactly 18. For example, a
     * 17-character number fails only the third check, and no request is sent.
     */
    private void startAuth() {
        if(daldara_smrz_et_name.getText().toString().trim().length() == 0){
            Toast.makeText(activity,"请输入姓名！",Toast.LENGTH_SHORT).show();
        }else if(daldara_smrz_et_numbers.getText().toString().trim().length() == 0){
            Toast.makeText(activity,"请输入身份证号码！",Toast.LENGTH_SHORT).show();
        }else if(daldara_smrz_et_numbers.getText().toString().trim().length() != 18){
            Toast.makeText(activity,"身份证号码输入有误！",Toast.LENGTH_SHORT).show();
        }else{
            // Both fields are trimmed again here, so surrounding spaces never reach the server.
            DaldaRaWebApi.getInstance().daldaraIdentify(accesstoken, daldara_smrz_et_name.getText().toString().trim(), daldara_smrz_et_numbers.getText().toString().trim(), new DaldaRaWebResult() {
                @Override
                public void result(String res) {
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        // Success needs "ok" to equal the string "1" and a "flag" key. A flag of
                        // false shows the server's "msg" in an anti-addiction reminder before
                        // success is reported, while true reports success at once.
                        if(jsonObject.getString("ok").equals("1")){
                            if(jsonObject.has("flag")){
                                if(!jsonObject.getBoolean("flag")){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("防沉迷提醒");
                                    builder.setMessage(jsonObject.getString("msg"));
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DaldaRaImp.instance().getDaldaRaSmrzCb().onSuccess("success");
                                            activity.finish();
                                        }
                                    });
                                    // Because the dialog cannot be cancelled, its OK button is the
                                    // only way past it, and that button reports success and
                                    // finishes.
                                    builder.setCancelable(false);
                                    builder.show();
                                }else{
                                    DaldaRaImp.instance().getDaldaRaSmrzCb().onSuccess("success");
                                    activity.finish();
                                }
                            }
                        }else{
                            // The raw reply is shown to the user, the failure is reported as
                            // -1002, and the form stays open for another try.
                            Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
                            DaldaRaImp.instance().getDaldaRaSmrzCb().onFailed(-1002);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
                        DaldaRaImp.instance().getDaldaRaSmrzCb().onFailed(-1001);
                    }
                }
            });
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both paths return false, so back is logged but otherwise not acted on here.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            Log.d("kxd", "KEYCODE_BACK");
            return false;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestory() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public int getIdentifier(String name, String type) {
        // Resolves a resource by name in the host app's package, returning 0 when no such resource
        // exists.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
