package com.elsavia.tagent;

/**
 *  调试开关: 打开后上传类输出请求与数据日志.
 */
public final class Debug {
    public static boolean enabled = false;
}
