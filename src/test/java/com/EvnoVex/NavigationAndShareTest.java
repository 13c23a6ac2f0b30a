package com.EvnoVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.elmevo.elevator.AppTestBase;
import com.utility.MapNaviUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class NavigationAndShareTest extends AppTestBase {

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void navigationWithBothMapsOpensAChooser() {
        install(MapNaviUtils.PN_BAIDU_MAP);
        install(MapNaviUtils.PN_GAODE_MAP);
        nativeJS.searchRoad(116.39748, 39.90872, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent baidu = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MapNaviUtils.PN_BAIDU_MAP, baidu.getPackage());
        Intent gaode = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MapNaviUtils.PN_GAODE_MAP, gaode.getPackage());
        // Amap takes the GCJ-02 point as given, Baidu its BD-09 conversion.
        Uri amap = gaode.getData();
        assertEquals("39.90872", amap.getQueryParameter("dlat"));
        assertEquals("116.39748", amap.getQueryParameter("dlon"));
        assertNull(amap.getQueryParameter("slat"));
        String destination = baidu.getData().getQueryParameter("destination");
        assertTrue(destination, destination.startsWith("latlng:39.915") && destination.contains(",116.4038"));
    }

    @Test
    public void navigationWithOneMapOpensIt() {
        install(MapNaviUtils.PN_GAODE_MAP);
        nativeJS.openNavigationWithEndLocation(116.39748, 39.90872, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapNaviUtils.PN_GAODE_MAP, started.getPackage());
        assertEquals("androidamap", started.getData().getScheme());
    }

    @Test
    public void navigationWithoutMapsTellsTheUser() {
        nativeJS.openNavigationWithEndLocation(116.39748, 39.90872, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("目前找到本地导航", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private String shared() {
        return ShadowLog.getLogsForTag("ShareSDK").get(ShadowLog.getLogsForTag("ShareSDK").size() - 1).msg;
    }

    @Test
    public void sharingPassesTheParametersToThePlatform() throws Exception {
        String json = "{\"title\":\"T\",\"url\":\"http://u\",\"description\":\"D\",\"previewImageUrl\":\"http://i\"}";
        nativeJS.shareToQQ(json);
        assertEquals("share to QQ: {title=T, titleUrl=http://u, comment=D, imageUrl=http://i}", shared());
        nativeJS.shareToQQZone(json);
        assertEquals("share to QZone: {title=T, titleUrl=http://u, comment=D, imageUrl=http://i, text=http://u, shareType=1}", shared());
        nativeJS.shareToWeixinSession(json);
        assertEquals("share to Wechat: {title=T, titleUrl=http://u, comment=D, imageUrl=http://i, text=http://u, shareType=1}", shared());
        nativeJS.shareToWeixinTimeline("{\"title\":\"T\",\"url\":\"http://u\"}");
        assertEquals("share to WechatMoments: {title=T, titleUrl=http://u, text=http://u, shareType=2}", shared());
    }
}
