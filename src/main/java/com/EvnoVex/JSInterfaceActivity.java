/*
 * Base for objects exposed to the page's JavaScript: each wraps MainActivity as its Context and
 * keeps it as mainActivity for callbacks and alerts.
 */
package com.EvnoVex;

import android.content.ContextWrapper;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.elmevo.elevator.MainActivity;

public abstract class JSInterfaceActivity extends ContextWrapper {
    protected MainActivity mainActivity=null;

    public JSInterfaceActivity(MainActivity base) {
        super(base);
        mainActivity=base;
    }

    /**
     * Default result hook; overriding classes return 1 for a request code they handled and 0
     * otherwise.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data){
        return 0;
    }

    @JavascriptInterface
    final  public void forCompile(){

    }
}
