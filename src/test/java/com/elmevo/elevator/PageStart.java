/*
 * Starts MainActivity under the Robolectric runner and acts as its page. run reads the calls file
 * line by line, looks up each line's interface on the activity's WebView and invokes the matching
 * annotated method by reflection. The RecordingWebView shadow collects every evaluated script into
 * the shared static list. After each call, report prints and empties that list, then prints the
 * dialogs, log lines and started activities that appeared since the last report, plus the latest
 * toast text if the toast count grew. The three counters mark how far earlier reports got.
 */
package com.elmevo.elevator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test (surefire runs it only when named): MainActivity in Robolectric, with this class
 * playing the page. Each line of the calls file (-Dcalls, default examples/calls.txt) is one JavaScript
 * interface call such as NativeJS.getOS("cb"), its arguments JSON values. After each call it prints what
 * the app sent back to the page, the dialogs, toasts and log lines it showed and the activities it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStart.RecordingWebView.class)
public class PageStart {
    /**
     * The list is static because Robolectric makes the shadow instances itself. RecordingWebView
     * fills it and report empties it.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // The super call keeps ShadowWebView's own record of the script; adding afterwards
            // keeps every script in order, not only the last.
            super.evaluateJavascript(script, resultCallback);
            scripts.add(script);
        }
    }

    /**
     * Counts of the dialogs, toasts and log items that earlier reports already covered, so each
     * report prints only the new ones.
     */
    private int dialogs, toasts, logs;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + ", page " + shadowOf(activity.webView).getLastLoadedUrl());
        report(activity);
        // A relative path is resolved against the process working directory; the calls system
        // property overrides the default file.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The interface name is the text before the first dot and the method name runs from
            // there to the first '('. A line without either makes substring throw, which ends the
            // run. An interface name that is not registered leaves target null, so call fails.
            int dot = line.indexOf('.'), open = line.indexOf('(');
            Object target = shadowOf(activity.webView).getJavascriptInterface(line.substring(0, dot));
            // The text between the first '(' and the last ')' is wrapped in brackets and parsed as
            // a JSON array, so getOS("cb") gives one string and f("a", 2) gives a string and a
            // number.
            JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
            try {
                Object result = call(target, line.substring(dot + 1, open), args);
                if (result != null) {
                    System.out.println("  returned " + result);
                }
            } catch (InvocationTargetException e) {
                // Only exceptions thrown inside the bridge method come here as the cause; a parse
                // error or an unmatched method ends the whole run.
                System.out.println("  threw " + e.getCause());
            }
            // The real sleep gives other threads time to post their work. idleFor then runs every
            // main-looper task due within 5 simulated seconds, including delayed posts.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            report(activity);
        }
    }

    private static Object call(Object target, String name, JSONArray args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length() || !method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = args.get(i);
                values[i] = types[i] == String.class ? (arg == JSONObject.NULL ? null : String.valueOf(arg))
                        : types[i] == int.class ? ((Number) arg).intValue()
                        : types[i] == double.class ? ((Number) arg).doubleValue()
                        : arg;
            }
            return method.invoke(target, values);
        }
        // Reached when no method matches name, count and annotation; the message names the class,
        // method and argument count.
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + name + " with " + args.length() + " arguments");
    }

    private void report(MainActivity activity) {
        for (String script : scripts) {
            System.out.println("  page <- " + script);
        }
        scripts.clear();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown-dialogs list grows for the whole test, so the index resumes where the last
        // report stopped. Only AlertDialogs are printed, but the counter also steps past the other
        // dialogs.
        for (; dialogs < shown.size(); dialogs++) {
            if (shown.get(dialogs) instanceof AlertDialog) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) shown.get(dialogs)).getMessage());
            }
        }
        // Only the latest toast's text is printed, so two toasts shown between reports appear as a
        // single line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            System.out.println("  log " + items.get(logs).tag + ": " + items.get(logs).msg);
        }
        // Drains the started-activity queue: each getNextStartedActivity call removes the intent
        // it returns, and the loop stops at null.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  started activity: " + intent);
        }
    }
}
