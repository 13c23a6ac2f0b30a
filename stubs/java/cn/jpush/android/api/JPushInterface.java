/*
 * Stand-in for the JPush push service (cn.jpush.android), which can't be had here. It keeps the alias and,
 * as the service does, reports each alias operation's result to the app's JPushMessageReceiver by broadcast.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    /** The error code of an empty alias. */
    public static final int ERROR_INVALID_ALIAS = 1;
    private static String alias;

    public static void setAlias(Context context, int sequence, String alias) {
        if (alias == null || alias.isEmpty()) {
            report(context, sequence, JPushInterface.alias, ERROR_INVALID_ALIAS);
            return;
        }
        JPushInterface.alias = alias;
        report(context, sequence, alias, 0);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        report(context, sequence, null, 0);
    }

    private static void report(Context context, int sequence, String alias, int errorCode) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("sequence", sequence);
        intent.putExtra("alias", alias);
        intent.putExtra("errorCode", errorCode);
        context.sendBroadcast(intent);
    }
}
