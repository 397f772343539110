/*
 * Hosts one account screen per launch and forwards the activity's lifecycle, key, result and
 * permission events to it. onCreate hides the system bars and builds the screen from the intent's
 * FUNCTION_CODE extra. The onResume, onKeyDown, onBackPressed, onActivityResult,
 * onRequestPermissionsResult and onDestroy methods then forward to that one screen object.
 */
package com.daldara.views.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.daldara.interfaces.IContainerView;
import com.daldara.views.DaldaRaAgreementView;
import com.daldara.views.DaldaRaAutoLoginView;
import com.daldara.views.DaldaRaDefaultLoginView;
import com.daldara.views.DaldaRaDeviceVerificationView;
import com.daldara.views.DaldaRaFindPwdView;
import com.daldara.views.DaldaRaFunctionView;
import com.daldara.views.DaldaRaPhoneLoginView;
import com.daldara.views.DaldaRaRegisterView;
import com.daldara.views.DaldaRaSmrzView;
import com.daldara.views.DaldaRaUserCenterView;

public class ContainerActivity extends FragmentActivity {

	/**
	 * The screen built by createView; every event handler after onCreate forwards to it.
	 */
	private IContainerView view;
	/**
	 * On API 12 to 18 only View.GONE is set on the decor view; from API 19 the navigation and
	 * status bars are hidden in immersive mode and the navigation bar made translucent; on API 11
	 * and below nothing changes.
	 */
	@SuppressLint("NewApi")
	protected void hideBottomUIMenu() {
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
           
        }
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("kxd","ContainerActivity onCreate");
		hideBottomUIMenu();
		Bundle bundle = getIntent().getExtras();
		// Must run before onResume, which is the first handler to use the view.
		createView(bundle);
	}
	@Override
    protected void onPause(){
        super.onPause();
        Log.d("kxd","ContainerActivity onPause");
    }
	@Override
	protected void onStart(){
		super.onStart();
		Log.d("kxd","ContainerActivity onStart");
	}
	@Override
	protected void onStop(){
		super.onStop();
		Log.d("kxd","ContainerActivity onStop");
	}
	@Override
	protected void onResume(){
		Log.d("kxd","ContainerActivity onResume");
		// Applied again on each resume so the bars are hidden once more when the activity returns
		// to the foreground.
		hideBottomUIMenu();
		// The screen is resumed before the framework's own onResume runs.
		view.onResume();
		super.onResume();
	}
	private void createView(Bundle bundle){
		// The null check builds the screen at most once per activity instance.
		if(view == null){
			// Codes 1 to 10 each pick one screen class, so 4 builds the phone login screen; any
			// other code leaves view unset.
			int type = bundle.getInt("FUNCTION_CODE");
			switch (type) {
			case 1:
				view = new DaldaRaDefaultLoginView(this,bundle);
				break;
			case 2:
				view = new DaldaRaRegisterView(this,bundle);
				break;
			case 3:
				view = new DaldaRaAgreementView(this,bundle);
				break;
			case 4:
				view = new DaldaRaPhoneLoginView(this,bundle);
				break;
			case 5:
				view = new DaldaRaFindPwdView(this,bundle);
				break;
			case 6:
				view = new DaldaRaUserCenterView(this,bundle);
				break;
			case 7:
				view = new DaldaRaFunctionView(this,bundle);
				break;
			case 8:
				view = new DaldaRaSmrzView(this,bundle);
				break;
			case 9:
				view = new DaldaRaAutoLoginView(this,bundle);
				break;
			case 10:
				view = new DaldaRaDeviceVerificationView(this,bundle);
				break;

			default:
				break;
			}
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The default key handling runs only when the screen returns true; otherwise false is
		// returned without calling super.
		if( view.onKeyDown(keyCode, event)){
			return super.onKeyDown(keyCode, event);
		}else{
			return false;
		}
	}
	@Override
	public void onBackPressed() {
		// A true return from the screen means it handled back itself; on false the default back
		// action runs.
		if(!view.onBackPressed()){
			super.onBackPressed();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		view.onResult(requestCode, resultCode, data);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        view.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
	@Override
	protected void onDestroy() {
		// The screen is torn down before the framework's onDestroy.
		view.onDestory();
		super.onDestroy();
	}
}
