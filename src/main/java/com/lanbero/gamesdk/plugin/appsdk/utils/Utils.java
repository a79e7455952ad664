package com.lanbero.gamesdk.plugin.appsdk.utils;

import android.text.TextUtils;

public class Utils {

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isMobile(String number) {
        // matches needs the whole text to fit, so a +86 prefix or spaces fail.
        return !TextUtils.isEmpty(number) && number.matches("1[3-9][0-9]{9}");
    }
}
