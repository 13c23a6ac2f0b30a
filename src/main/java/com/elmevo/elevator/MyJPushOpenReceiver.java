/*
 * Routes incoming push broadcasts by their action string. A received notification's extras JSON is
 * parsed, and for message type 4 with a file name that file is handed to the player on the static
 * MainActivity instance. An opened notification starts MainActivity with the same extras.
 * Registration and custom-message broadcasts trigger nothing, and every exception is swallowed.
 */
package com.elmevo.elevator;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONObject;

public class MyJPushOpenReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // No null check is made on the extras, so a broadcast without them throws here and
            // lands in the outer catch.
            Bundle bundle = intent.getExtras();
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                bundle.getString("cn.jpush.android.REGISTRATION_ID");
            } else if (!"cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                    bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                    String extra = bundle.getString("cn.jpush.android.EXTRA");
                    // With no extras JSON there is nothing to parse, so the method stops.
                    if (extra == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(extra);
                        // optInt gives 0 when the key is missing or not numeric, so only an
                        // explicit type 4 starts playback.
                        int messageType = jsonObject.optInt("MessageType");
                        jsonObject.optString("MsgID");
                        String fileName = jsonObject.optString("FileName");
                        // Message type 4 carries an audio file to play
                        if (messageType == 4 && !TextUtils.isEmpty(fileName)) {
                            MainActivity.singleMainActivity.nativeJS.playMp3(fileName);
                        }
                    } catch (Exception ignored) {
                    }
                } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                    Intent openIntent = new Intent(context, MainActivity.class);
                    // Copying the push extras lets MainActivity read the notification's data.
                    openIntent.putExtras(bundle);
                    // A new task is needed to start an activity from a receiver context.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openIntent);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the fixed ID 10, so each call replaces the notification the last call posted.
     */
    public void ShowNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, new NotificationCompat.Builder(context).setContentTitle("我是标题").setContentText("我是内容").setWhen(System.currentTimeMillis()).setTicker("我是测试内容").build());
    }
}
