package com.daldara.utils;

/**
 * 本地保存的账号信息，排序后最近登录的账号在前
 */
public class DaldaRaUserInfo implements Comparable<DaldaRaUserInfo> {
	public String username;
	private String password;
	private long logintime;
	private boolean isTourist;
	private boolean isBind;
	private boolean isPhone;
	private boolean isSMRZSuccess;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getLogintime() {
		return logintime;
	}

	public void setLogintime(long logintime) {
		this.logintime = logintime;
	}

	public boolean isTourist() {
		return isTourist;
	}

	public void setTourist(boolean isTourist) {
		this.isTourist = isTourist;
	}

	public boolean isBind() {
		return isBind;
	}

	public void setBind(boolean isBind) {
		this.isBind = isBind;
	}

	public boolean isPhone() {
		return isPhone;
	}

	public void setIsPhone(boolean isPhone) {
		this.isPhone = isPhone;
	}

	public boolean isSMRZSuccess() {
		return isSMRZSuccess;
	}

	public void setIsSMRZSuccess(boolean isSMRZSuccess) {
		this.isSMRZSuccess = isSMRZSuccess;
	}

	@Override
	public int compareTo(DaldaRaUserInfo another) {
		// 登录时间晚的排在前面
		return Long.compare(another.logintime, logintime);
	}
}
