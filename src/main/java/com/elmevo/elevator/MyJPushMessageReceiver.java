package com.elmevo.elevator;

import android.content.Context;

import com.EvnoVex.NativeJS;

import org.json.JSONObject;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 别名设置结果：交给页面在 registerJPushAlias 时给出的回调
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        if (NativeJS.setAliasBackName == null || MainActivity.singleMainActivity == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            boolean success = jPushMessage.getErrorCode() == 0;
            jsonObject.put("status", success ? 1 : 0);
            jsonObject.put("msg", success ? "设置成功" : "设置失败");
            jsonObject.put("data", jPushMessage.getAlias() == null ? "" : jPushMessage.getAlias());
            MainActivity.singleMainActivity.InvokeJSASyn(NativeJS.setAliasBackName, jsonObject.toString());
        } catch (Exception e) {
        }
    }
}
