/*
 * Integer request codes, offset from a zero base, that tell a pay request apart from an install
 * check.
 */
package com.galnovio.gfan.common.util;

/**
 * "请求阿里快捷支付" 请求标识.
 */
public final class AlixId {
    public static final int BASE_ID = 0;
    public static final int RQF_PAY = BASE_ID + 1;
    public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
}
