/*
 * Reports whether the device's API level is at least 24 (N) or at least 17 (JELLY_BEAN_MR1).
 */
package com.utility;

import android.os.Build;

public class BuildUtils {

    /**
     * @return 是否为android 24+
     */
    public static boolean isAtLeast24Api(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    public static boolean isAtLeast17Api(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

}
