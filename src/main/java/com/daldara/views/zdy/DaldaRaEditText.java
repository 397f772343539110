package com.daldara.views.zdy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 类描述：SDK界面中使用的输入框
 */
public class DaldaRaEditText extends EditText {

	public DaldaRaEditText(Context context) {
		super(context);
	}

	public DaldaRaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
