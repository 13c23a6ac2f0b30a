package com.elmevo.elevator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.EvnoVex.NativeJS;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the app starts it and reads what it sent back to the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected NativeJS nativeJS;

    @Before
    public void startMainActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nativeJS = jsInterface("NativeJS");
    }

    @SuppressWarnings("unchecked")
    protected <T> T jsInterface(String name) {
        return (T) shadowOf(activity.webView).getJavascriptInterface(name);
    }

    protected String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
