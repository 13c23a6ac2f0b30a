/*
 * Stand-in for the Acp permission library (com.mylhyl.acp), which no registry here serves.
 * Permissions already held are granted at once; the missing ones are asked of the user through AcpActivity.
 */
package com.mylhyl.acp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private static Acp instance;
    private Context context;
    private AcpListener listener;

    public static synchronized Acp getInstance(Context context) {
        if (instance == null) {
            instance = new Acp();
        }
        instance.context = context;
        return instance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        this.listener = listener;
        Intent intent = new Intent(context, AcpActivity.class);
        intent.putExtra(AcpActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The denied list goes straight to onDenied, whereas the Acp library can first show its
     * rationale and go-to-settings dialogs, which this stub's AcpOptions has no way to set.
     */
    void onResult(List<String> denied) {
        AcpListener pending = listener;
        listener = null;
        if (pending == null) {
            return;
        }
        if (denied.isEmpty()) {
            pending.onGranted();
        } else {
            pending.onDenied(denied);
        }
    }
}
