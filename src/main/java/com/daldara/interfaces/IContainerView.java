/*
 * Contract for a view hosted in a container, which forwards lifecycle, key, back, activity-result
 * and permission events to it.
 */
package com.daldara.interfaces;

import android.content.Intent;
import android.view.KeyEvent;

public interface IContainerView{
	public int getIdentifier(String name, String type);
	boolean onKeyDown(int keyCode, KeyEvent event);
	boolean onBackPressed();
	void onDestory();
	void onResult(int requestCode, int resultCode, Intent intent);
	void onResume();
	void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults);
}
