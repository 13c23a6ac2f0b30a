/*
 * Shows toasts through one shared static Toast. Every show call first cancels and drops the
 * previous toast, then builds a new one, so quick successive messages replace each other instead
 * of queueing. The short and long overloads, for text or a string resource, only pass LENGTH_SHORT
 * or LENGTH_LONG on to the three-argument methods.
 */
package com.ixreno.control.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 安全的显示最新的Toast，解决发送连续多条会一直重复显示的问题
 */
public class ToastUtil {
    /**
     * Toast
     */
    private static Toast mToast = null;

    /**
     * 显示消息
     *
     * @param context
     * @param msg
     */
    public static void showMessage(Context context, String msg) {
        showMessage(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, resId, Toast.LENGTH_SHORT);
    }
    /**
     * 显示较长时间的消息
     *
     * @param context
     * @param msg
     */
    public static void showMessageLong(Context context, String msg) {
        showMessage(context, msg, Toast.LENGTH_LONG);
    }

    public static void showMessageLong(Context context, int resId) {
        showMessage(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * 显示消息
     *
     * @param context
     * @param msg
     * @param len
     */
    public static void showMessage(Context context, String msg, int len) {
        cancelToast();
        // Using the application context keeps the static field from holding on to the caller's
        // Activity.
        mToast = Toast.makeText(context.getApplicationContext(), msg, len);
        mToast.show();
    }

    public static void showMessage(Context context, int resId, int len) {
        cancelToast();
        mToast = Toast.makeText(context.getApplicationContext(), resId, len);
        mToast.show();
    }

    /**
     * 判断是否为null，并取消显示
     */
    private static void cancelToast(){
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
