package com.elmevo.elevator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class JPushTest extends AppTestBase {

    @Test
    public void aliasResultsReachThePage() throws Exception {
        nativeJS.registerJPushAlias("{\"userId\":\"u1\",\"callback\":\"onAlias\"}");
        assertEquals("onAlias(\"{\\\"status\\\":1,\\\"msg\\\":\\\"设置成功\\\",\\\"data\\\":\\\"u1\\\"}\")", lastScript());
        nativeJS.deleteJPushAlias("{}");
        assertEquals("onAlias(\"{\\\"status\\\":1,\\\"msg\\\":\\\"设置成功\\\",\\\"data\\\":\\\"\\\"}\")", lastScript());
        nativeJS.registerJPushAlias("{\"userId\":\"\",\"callback\":\"onAlias\"}");
        assertEquals("onAlias(\"{\\\"status\\\":0,\\\"msg\\\":\\\"设置失败\\\",\\\"data\\\":\\\"\\\"}\")", lastScript());
    }

    @Test(expected = JSONException.class)
    public void aliasWithoutUserIdThrows() throws Exception {
        nativeJS.registerJPushAlias("{\"callback\":\"onAlias\"}");
    }

    private void receive(String action, String extra) {
        Intent intent = new Intent(action);
        intent.putExtra("cn.jpush.android.EXTRA", extra);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationOfTypeFourPlaysItsSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        receive("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"MessageType\":3,\"FileName\":\"notice.wav\"}");
        assertNull(activity.mediaPlayer);
        receive("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"MessageType\":4,\"FileName\":\"notice.wav\"}");
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        receive("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"MessageType\":4,\"FileName\":\"notice.wav\"}");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void openedNotificationStartsMainActivity() {
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"MessageType\":1}");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"MessageType\":1}", started.getStringExtra("cn.jpush.android.EXTRA"));
    }

    @Test
    public void showNotificationPostsIt() {
        new MyJPushOpenReceiver().ShowNotification(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("我是标题", shadowOf(manager).getNotification(10).extras.getString("android.title"));
    }
}
