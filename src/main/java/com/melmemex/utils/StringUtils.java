package com.melmemex.utils;

import android.text.TextUtils;

public class StringUtils {

    /**
     * 隐藏手机号中间四位，如 13812345678 得到 138****5678
     */
    public static String hidePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        // Numbers too short to keep 3 leading and 4 trailing digits are returned unchanged.
        if (phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
