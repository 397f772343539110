package com.daldara.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 类描述：请求服务端时显示的加载框
 */
public class DaldaRaLoadingDialog extends Dialog {

	public DaldaRaLoadingDialog(Context context, String message) {
		super(context, context.getResources().getIdentifier("DaldaRa_Dialog", "style", context.getPackageName()));
		setContentView(context.getResources().getIdentifier("daldara_progressbar", "layout", context.getPackageName()));
		TextView daldara_progress_text = (TextView) findViewById(context.getResources().getIdentifier("daldara_progress_text", "id", context.getPackageName()));
		daldara_progress_text.setText(message);
		// 请求结束前不允许用户关闭
		setCancelable(false);
	}
}
