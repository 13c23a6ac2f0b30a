package com.utility;

import android.os.Build;

public class BuildUtils {

    /**
     * @return 是否为android 24+
     */
    public static boolean isAtLeast24Api(){
        return (Build.VERSION.SDK_INT >= 24);
    }

    public static boolean isAtLeast17Api(){
        return (Build.VERSION.SDK_INT >= 17);
    }

}
