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
 * 类描述：手机登录界面，密码登录和验证码登录两个标签页
 */
public class DaldaRaPhoneLoginView implements IContainerView {

	private ContainerActivity activity;
	private Button daldara_phone_login_bt_back;
	private FragmentTabHost daldara_phone_login_tabhost;

	public DaldaRaPhoneLoginView(final ContainerActivity activity, Bundle bundle) {
		this.activity = activity;
		activity.setContentView(getIdentifier("daldara_phone_login_view", "layout"));

		// 返回按钮
		daldara_phone_login_bt_back = (Button) activity.findViewById(getIdentifier("daldara_phone_login_bt_back", "id"));
		daldara_phone_login_bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// 标签页：密码登录、验证码登录
		daldara_phone_login_tabhost = (FragmentTabHost) activity.findViewById(getIdentifier("daldara_phone_login_tabhost", "id"));
		daldara_phone_login_tabhost.setup(activity, activity.getFragmentManager(), getIdentifier("daldara_phone_login_realtabcontent", "id"));
		daldara_phone_login_tabhost.addTab(daldara_phone_login_tabhost.newTabSpec("pwd").setIndicator(getTabView("密码登录")), FragmentPhoneLoginByPwd.class, null);
		daldara_phone_login_tabhost.addTab(daldara_phone_login_tabhost.newTabSpec("code").setIndicator(getTabView("验证码登录")), FragmentPhoneLoginByCode.class, null);
	}

	// 标签页的标题视图
	private View getTabView(String title) {
		View view = LayoutInflater.from(activity).inflate(getIdentifier("daldara_phone_login_tab_item", "layout"), null);
		TextView daldara_phone_login_tab_title_tv = (TextView) view.findViewById(getIdentifier("daldara_phone_login_tab_title_tv", "id"));
		daldara_phone_login_tab_title_tv.setText(title);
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
		// 子界面（如标签页打开的注册界面）已登录成功并返回结果码10时，关闭手机登录界面，并让上一级登录界面也关闭
		if (resultCode == 10) {
			activity.setResult(10, new Intent());
			activity.finish();
		}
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
