package com.elmevo.elevator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvnoVex.BLEPrinter;
import com.EvnoVex.JSInterfaceActivity;
import com.EvnoVex.NativeJS;
import com.EvnoVex.SelectImageAndCrop;
import com.utility.BLEControl;

import org.json.JSONObject;

public class MainActivity extends Activity {
    public static MainActivity singleMainActivity = null;

    public WebView webView = null;
    public MediaPlayer mediaPlayer = null;
    public BLEControl bLEControl = null;
    public NativeJS nativeJS = null;
    private JSInterfaceActivity[] jsInterfaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singleMainActivity = this;

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 页面内的链接留在本 WebView 中打开
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        nativeJS = new NativeJS(this);
        BLEPrinter bLEPrinter = new BLEPrinter(this);
        SelectImageAndCrop selectImageAndCrop = new SelectImageAndCrop(this);
        jsInterfaces = new JSInterfaceActivity[]{nativeJS, bLEPrinter, selectImageAndCrop};
        webView.addJavascriptInterface(nativeJS, "NativeJS");
        webView.addJavascriptInterface(bLEPrinter, "BLEPrinter");
        webView.addJavascriptInterface(selectImageAndCrop, "SelectImageAndCrop");

        bLEControl = new BLEControl(this);
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * 异步调用页面的 JS 函数 method，每个参数都作为 JS 字符串传入
     */
    public void InvokeJSASyn(String method, String... args) {
        StringBuilder script = new StringBuilder(method).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(",");
            }
            script.append(JSONObject.quote(args[i]));
        }
        final String js = script.append(")").toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public void NativeAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("确定", null).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (JSInterfaceActivity jsInterface : jsInterfaces) {
            if (jsInterface.onActivityResult(requestCode, resultCode, data) == 1) {
                break;
            }
        }
    }
}
