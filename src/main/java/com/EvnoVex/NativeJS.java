/*
 * Exposes device features to the page's JavaScript through MainActivity: payment pages, launching
 * other apps, push aliases, OS and version queries, page reload, map navigation, asset audio,
 * Bluetooth lock control, sharing and screen bar sizes. Most methods answer either by returning a
 * value or by calling a named JavaScript function through InvokeJSASyn. The payment flow is split
 * in two: openTenPayView starts SubWebViewActivity under request code 175, and onActivityResult
 * turns its result into a page callback. Bluetooth calls are forwarded unchanged to
 * mainActivity.bLEControl, and every share call goes through shareCore.
 */
package com.EvnoVex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.utility.LatLng;
import com.utility.MapNaviUtils;
import com.elmevo.elevator.MainActivity;
import com.elmevo.elevator.SubWebViewActivity;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeJS extends JSInterfaceCommon {
    /**
     * Set by registerJPushAlias from the JSON's callback field; it is public and static, so other
     * code can read it without this instance.
     */
    public static String setAliasBackName = null;

    public NativeJS(MainActivity base){
        super(base);
    }



    /**
     * Both payment entry points open the same sub web view, and results come back through
     * onActivityResult.
     */
    @JavascriptInterface
    public void openAliPayView(String targetUrl){
        openTenPayView(targetUrl);
    }
    @JavascriptInterface
    public void openTenPayView(String targetUrl){
        // The target URL travels in the "url" extra; request code 175 ties the returned result to
        // onActivityResult below.
        Intent intent = new Intent(NativeJS.this, SubWebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", targetUrl);
        intent.putExtras(extras);
        mainActivity.startActivityForResult(intent, 175);
    }

    @Override
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 175) {
            String url = data.getExtras().getString("url");
            if (resultCode == 0) {
                mainActivity.InvokeJSASyn("payAbnormal", url);
            } else {
                mainActivity.InvokeJSASyn("getPayResult", url);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Launches another app's activity only when the package manager lists it as exported. An
     * unknown package or activity returns without starting anything and without telling the page.
     */
    @JavascriptInterface
    public void openApp(String packageName,String activityName){
        ComponentName componentName = new ComponentName(packageName, activityName);
        try {
            if (!getPackageManager().getActivityInfo(componentName, 0).exported) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(componentName);
        startActivity(intent);
    }



    /**
     * Expects JSON with userId and callback; if either key is missing, JSONException is thrown
     * before setAlias runs. deleteJPushAlias passes the same 101.
     */
    @JavascriptInterface
    public void registerJPushAlias(String jsonStr) throws JSONException {
        JSONObject jsonP= new JSONObject(jsonStr);
        String userId = jsonP.getString("userId");
        setAliasBackName = jsonP.getString("callback");
        JPushInterface.setAlias(mainActivity,101, userId);
    }

    /**
     * The result is "android" either way; a non-empty callBack name also receives it
     * asynchronously.
     */
    @JavascriptInterface
    public String getOS(String callBack) {
        if (callBack != null && !callBack.equals("")) {
            mainActivity.InvokeJSASyn(callBack, "android");
            return "android";
        } else {
            return "android";
        }
    }

    /**
     * Wraps the version name as {status: 1, msg, data} and passes the JSON text to the named
     * callback. If anything throws, the page is not called at all.
     */
    @JavascriptInterface
    public void getAppVersion(String callBackName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", 1);
            jsonObject.put("msg", "获取成功");
            jsonObject.put("data", getVersionName(mainActivity));
            mainActivity.InvokeJSASyn(callBackName, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(MainActivity mContext) {
        String versionName = "";
        try {
            //获取软件版本名，对应AndroidManifest.xml下android:versionName
            versionName = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    //获取操作系统具体版本
    @JavascriptInterface
    public String getOSVersion(){
        String codename = android.os.Build.VERSION.CODENAME;
        String release = android.os.Build.VERSION.RELEASE;
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        // For example, codename REL, SDK 33 and release 13 give "Android: REL,33 (13)".
        return "Android: "+codename+","+sdk_int+" ("+release+")";
    }

    @JavascriptInterface
    public void Reflesh(){
        // The reload is posted to the web view's thread, because JavascriptInterface methods run
        // on a background thread while WebView methods belong to the UI thread.
        mainActivity.webView.post(new Runnable(){
            public void run() {
                mainActivity.webView.reload();
            }
        });
    }

    @JavascriptInterface
    public void openWiFiSetting(){
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    @JavascriptInterface
    public void searchRoad(double longitude,
                           double latitude,
                           int mode){
        // Same behaviour as openNavigationWithEndLocation, kept under a second name for the page.
        openNavigationWithEndLocation(longitude, latitude, mode);
    }
    /**
     * Checks which of the two map apps from MapNaviUtils are installed and builds an intent for
     * each, both with the start point passed as 0,0. The first intent gets the destination
     * converted by GCJ02ToBD09, while the second gets the raw latitude and longitude.
     */
    @JavascriptInterface
    public void openNavigationWithEndLocation(double longitude,
                                              double latitude,
                                              int mode){

        boolean hasBaidu = MapNaviUtils.isBaiduMapInstalled();
        boolean hasGD = MapNaviUtils.isGdMapInstalled();

        LatLng destination =new LatLng(latitude, longitude);
        final LatLng begpt = new LatLng(0, 0);
        final LatLng endpt = MapNaviUtils.GCJ02ToBD09(destination);

        final Intent bdIntent = MapNaviUtils.openBaiDuNaviIntent(mainActivity,
                begpt.latitude, begpt.longitude,
                null ,
                endpt.latitude, endpt.longitude,
                "目的");

        final Intent gdIntent = MapNaviUtils.openGaoDeNaviIntent(mainActivity,
                begpt.latitude, begpt.longitude,
                null ,
                latitude,longitude,
                "目的");

        // With both apps present, a chooser opens with the first intent plus the second as an
        // extra initial intent. With one app, that intent starts directly; with neither, the page
        // gets an alert.
        if(hasBaidu==true && hasGD==true){
            Intent chooserIntent = Intent.createChooser(bdIntent, "打开本地导航...");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { gdIntent });

            startActivity(chooserIntent);
        }
        else if(hasBaidu==true) {
            mainActivity.startActivity(bdIntent);
        }
        else if(hasGD==true){
            mainActivity.startActivity(gdIntent);
        }else{
            mainActivity.NativeAlert("目前找到本地导航");
        }
    }
    /**
     * Plays static/audios/<name> from assets. Any previous player on mainActivity is stopped if
     * playing and then released, so one player is held at a time. prepare runs synchronously
     * before start, and any failure is only printed.
     */
    @JavascriptInterface
    public void playMp3(String name){
        try {
            if (mainActivity.mediaPlayer != null) {
                if (mainActivity.mediaPlayer.isPlaying()) {
                    mainActivity.mediaPlayer.stop();
                }
                mainActivity.mediaPlayer.release();
            }
            mainActivity.mediaPlayer = new MediaPlayer();
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd("static/audios/" + name);
            mainActivity.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // Closing the descriptor here is allowed once setDataSource has returned, since the
            // player no longer needs the caller's copy.
            assetFileDescriptor.close();
            mainActivity.mediaPlayer.prepare();
            mainActivity.mediaPlayer.setVolume(1.0F, 1.0F);
            mainActivity.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * All five Bluetooth lock methods pass their arguments straight to mainActivity.bLEControl.
     */
    @JavascriptInterface
    public void autoConnectBluetooth(String json) throws JSONException {
        mainActivity.bLEControl.autoConnectBluetooth(json);
    }
    @JavascriptInterface
    public void scanBluetooth(String password){
        mainActivity.bLEControl.scanBluetooth(password);
    }
    @JavascriptInterface
    public void lockWithBluetooth(){
        mainActivity.bLEControl.lockWithBluetooth();
    }
    @JavascriptInterface
    public void unlockWithBluetooth(){
        mainActivity.bLEControl.unlockWithBluetooth();
    }
    @JavascriptInterface
    public void disconnectBluetooth(){
        mainActivity.bLEControl.disconnectBluetooth();
    }

    /**
     * Copies title, url, description and previewImageUrl into the share params when present and
     * non-null. For the first two platforms checked, the url also becomes the text with share type
     * 1; for the moments platform it becomes the text with type 2. Those three platforms need url,
     * since getString throws JSONException without it.
     */
    private void shareCore(String shareName,String json) throws JSONException {
        Platform.ShareParams sp = new Platform.ShareParams();
        JSONObject jsonP= new JSONObject(json);
        if(!jsonP.isNull("title")){
            sp.setTitle(jsonP.getString("title"));
        }
        if(!jsonP.isNull("url")){
            sp.setTitleUrl(jsonP.getString("url"));
        }
        if(!jsonP.isNull("description")){
            sp.setComment(jsonP.getString("description"));
        }
        if(!jsonP.isNull("previewImageUrl")){
            sp.setImageUrl(jsonP.getString("previewImageUrl"));
        }
        if(shareName.equals(Wechat.NAME)||shareName.equals(QZone.NAME)){
            sp.setText(jsonP.getString("url"));
            sp.setShareType(1);
        }
        if(shareName.equals(WechatMoments.NAME)){
            sp.setText(jsonP.getString("url"));
            sp.setShareType(2);
        }
        Platform platform = ShareSDK.getPlatform (shareName);
        platform.share(sp);
    }

    @JavascriptInterface
    public void shareToQQ(String json) throws JSONException {
        shareCore(QQ.NAME,json);
    }
    @JavascriptInterface
    public void shareToQQZone(String json) throws JSONException {
        shareCore(QZone.NAME,json);
    }
    @JavascriptInterface
    public void shareToWeixinSession(String json) throws JSONException {
        shareCore(Wechat.NAME,json);
    }
    @JavascriptInterface
    public void shareToWeixinTimeline(String json) throws JSONException {
        shareCore(WechatMoments.NAME,json);
    }


    /**
     * Looks up the framework status_bar_height dimension by name and returns 0 when no such
     * resource id exists.
     */
    @JavascriptInterface
    public int getStatusBarHeight(){
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a hardware back key. Otherwise it
     * returns the framework navigation_bar_height dimension in pixels.
     */
    @JavascriptInterface
    public int getNavigationBarHeight(){
        final boolean bHasMenu =    ViewConfiguration.get(mainActivity).hasPermanentMenuKey();
        final boolean bHasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if(bHasMenu || bHasBack) {
            return 0;
        }

        final Resources resources = getResources();
        final int navigationBarHeightID = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(navigationBarHeightID);
    }

    private boolean hasNavBar() {
        final Resources res = mainActivity.getResources();
        final int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // Check for override from SystemUI
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return false;
        }
    }


    private String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * Removes the alias using the same 101 passed by registerJPushAlias.
     */
    @JavascriptInterface
    public void deleteJPushAlias(String jsonStr) throws JSONException {
        JPushInterface.deleteAlias(mainActivity,101);
    }

}
