package com.daldara.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldara.interfaces.IContainerView;
import com.daldara.views.activitys.ContainerActivity;

/**
 * 类描述：注册界面，账号注册和手机注册两个标签页
 */
public class DaldaRaRegisterView implements IContainerView {

	private ContainerActivity activity;
	private Button daldara_register_bt_back;
	private FragmentTabHost daldara_register_tabhost;

	public DaldaRaRegisterView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_register_view", "layout"));

		// 返回按钮
		daldara_register_bt_back = (Button) activity.findViewById(getIdentifier("daldara_register_bt_back", "id"));
		daldara_register_bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// 标签页：账号注册、手机注册
		daldara_register_tabhost = (FragmentTabHost) activity.findViewById(getIdentifier("daldara_register_tabhost", "id"));
		daldara_register_tabhost.setup(activity, activity.getFragmentManager(), getIdentifier("daldara_register_realtabcontent", "id"));
		daldara_register_tabhost.addTab(daldara_register_tabhost.newTabSpec("account").setIndicator(getTabView("账号注册")), FragmentNormalReg.class, null);
		daldara_register_tabhost.addTab(daldara_register_tabhost.newTabSpec("phone").setIndicator(getTabView("手机注册")), FragmentPhoneReg.class, null);
	}

	// 标签页的标题视图
	private View getTabView(String title) {
		View view = LayoutInflater.from(activity).inflate(getIdentifier("daldara_register_tab_item", "layout"), null);
		TextView daldara_register_tab_title_tv = (TextView) view.findViewById(getIdentifier("daldara_register_tab_title_tv", "id"));
		daldara_register_tab_title_tv.setText(title);
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			return false;
		}
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onDestory() {
		// nothing to do
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent intent) {
		// 标签页打开的用户协议界面（requestCode 2）关闭时不带结果，注册界面保持不变
	}

	@Override
	public void onResume() {
		// nothing to do
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// nothing to do
	}

	@Override
	public int getIdentifier(String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
}
