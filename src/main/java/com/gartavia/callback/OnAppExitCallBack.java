package com.gartavia.callback;

public interface OnAppExitCallBack {
	// 渠道无退出框，由游戏弹框
	public void GameExit();
	// 渠道已确认退出
	public void ChannelSDKExit();
}
