package com.gartavia.utils;

public class JuHeConstants {
	// 上报游戏数据的类型
	public static final String JUHE_DATA_CREATE_ROLE = "create_role";
	public static final String JUHE_DATA_ROLE_LOGIN = "role_login";
	public static final String JUHE_DATA_ROLE_LEVELUP = "role_levelup";
}
