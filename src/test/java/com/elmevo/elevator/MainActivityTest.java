/*
 * Exercises MainActivity's JavaScript bridge as the page would. Each test calls a bridge method on
 * the inherited nativeJS or activity and asserts on one of three things: the value returned, the
 * script sent back to the page (lastScript), or what Robolectric's shadows recorded, such as the
 * loaded URL, reloads, started intents and result codes. The pay-page tests chain two activities
 * by hand. The bridge starts SubWebViewActivity, the test builds that activity from the started
 * intent and drives its back key or WebViewClient, then feeds the result back to MainActivity so
 * the result script can be checked.
 */
package com.elmevo.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.Map;

public class MainActivityTest extends AppTestBase {

    @Test
    public void getOSCallsBackWithAndroid() {
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // An empty callback name still returns the OS name, but the next assertion requires that
        // no script is sent; a non-empty name gets the same value back as cb("android").
        assertEquals("android", nativeJS.getOS(""));
        assertNull(lastScript());
        assertEquals("android", nativeJS.getOS("cb"));
        assertEquals("cb(\"android\")", lastScript());
    }

    @Test
    public void getAppVersionSendsManifestVersionName() {
        nativeJS.getAppVersion("onVersion");
        // The callback gets one quoted string holding JSON with status 1, a message and the
        // manifest's versionName "1.0.0", so every quote of the JSON arrives escaped inside the
        // outer quotes.
        assertEquals("onVersion(\"{\\\"status\\\":1,\\\"msg\\\":\\\"获取成功\\\",\\\"data\\\":\\\"1.0.0\\\"}\")", lastScript());
    }

    @Test
    public void invokeJSASynQuotesEachArgument() {
        activity.InvokeJSASyn("f", "say \"hi\"\n", "a\\b");
        // Each argument becomes its own quoted string: the quote turns into \", the newline into
        // \n and the backslash into \\, and arguments are joined by a comma with no space.
        assertEquals("f(\"say \\\"hi\\\"\\n\",\"a\\\\b\")", lastScript());
    }

    @Test
    public void getOSVersionReflectsTheSystem() {
        // The expected text depends on the SDK level Robolectric runs the test under, so
        // configuring another SDK changes it.
        assertEquals("Android: REL,35 (15)", nativeJS.getOSVersion());
    }

    @Test
    public void refleshReloadsThePage() {
        nativeJS.Reflesh();
        // Idling runs whatever the call posted to the main looper before the reload count is read;
        // a posted reload would not be counted without it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void openWiFiSettingStartsSettings() {
        nativeJS.openWiFiSetting();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Registers a package with one activity in the shadow PackageManager so openApp can look it
     * up; exported decides whether that activity may be started from outside its app.
     */
    private void installActivity(String packageName, String activityName, boolean exported) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activityName;
        info.exported = exported;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info.applicationInfo;
        packageInfo.activities = new ActivityInfo[]{info};
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
    }

    @Test
    public void openAppStartsOnlyExportedActivities() {
        installActivity("com.other.app", "com.other.app.Main", true);
        installActivity("com.other.hidden", "com.other.hidden.Main", false);

        // An unknown package and an activity that is not exported must both start nothing; only
        // the exported activity below is launched, by explicit component.
        nativeJS.openApp("com.unknown", "com.unknown.Main");
        nativeJS.openApp("com.other.hidden", "com.other.hidden.Main");
        assertNull(shadowOf(activity).getNextStartedActivity());

        nativeJS.openApp("com.other.app", "com.other.app.Main");
        assertEquals(new ComponentName("com.other.app", "com.other.app.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Opens the pay page through the bridge and checks that the intent targets SubWebViewActivity.
     * It then builds that activity from the same intent, so it sees whatever the intent carries,
     * and checks that it loaded the given URL.
     */
    private SubWebViewActivity openPayPage(String url) {
        nativeJS.openTenPayView(url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), started.getComponent().getClassName());
        SubWebViewActivity payPage = Robolectric.buildActivity(SubWebViewActivity.class, started).setup().get();
        assertEquals(url, shadowOf(payPage.webView).getLastLoadedUrl());
        return payPage;
    }

    private void returnResult(SubWebViewActivity payPage) {
        // Hands the pay page's result code and result intent back to MainActivity as the answer to
        // the intent that started it, so MainActivity's result handling runs.
        shadowOf(activity).receiveResult(payPage.getIntent(), shadowOf(payPage).getResultCode(), shadowOf(payPage).getResultIntent());
    }

    @Test
    public void payPageResultReachesThePage() {
        SubWebViewActivity payPage = openPayPage("https://pay.example/order?id=1");
        // Backing out of the pay page counts as success: the result is RESULT_OK, and MainActivity
        // then calls getPayResult with the URL.
        payPage.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(payPage).getResultCode());
        returnResult(payPage);
        // The expected script escapes every slash of the URL as \/ while ? and = stay as they are.
        assertEquals("getPayResult(\"https:\\/\\/pay.example\\/order?id=1\")", lastScript());
    }

    /**
     * A main-frame GET request with a gesture for the given URL, which is all the pay page's
     * WebViewClient callbacks are handed here.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void payPageLoadFailureIsAbnormal() {
        SubWebViewActivity payPage = openPayPage("https://pay.example/fail");
        // The load error is raised by calling the client's onReceivedError directly with a code
        // and description the test chooses; the page must then end with RESULT_CANCELED and
        // MainActivity calls payAbnormal.
        shadowOf(payPage.webView).getWebViewClient().onReceivedError(payPage.webView, request("https://pay.example/fail"), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPage).getResultCode());
        returnResult(payPage);
        assertEquals("payAbnormal(\"https:\\/\\/pay.example\\/fail\")", lastScript());
    }

    @Test
    public void payPageHandsWalletLinksToTheirApp() {
        SubWebViewActivity payPage = openPayPage("https://pay.example/order?id=2");
        WebView view = payPage.webView;
        // The client must claim the non-http link by returning true and pass it on as a started
        // intent whose data is that same Uri.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("weixin://wap/pay?prepayid=1")));
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), shadowOf(payPage).getNextStartedActivity().getData());
    }

    @Test
    public void barHeightsAreTheSystemSizes() {
        Resources res = activity.getResources();
        assertEquals(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), nativeJS.getStatusBarHeight());
        // Toggling the shadow covers both branches: with a permanent menu key the navigation bar
        // height must be 0, and without one it must equal the system's navigation_bar_height
        // dimension.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        assertEquals(0, nativeJS.getNavigationBarHeight());
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertEquals(res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android")), nativeJS.getNavigationBarHeight());
    }
}
