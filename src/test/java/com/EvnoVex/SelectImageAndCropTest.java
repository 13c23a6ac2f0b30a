package com.EvnoVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.elmevo.elevator.AppTestBase;
import com.mylhyl.acp.AcpActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import upload.UploadServer;

public class SelectImageAndCropTest extends AppTestBase {
    static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private SelectImageAndCrop picker;
    private HttpServer server;
    private Path uploads;

    @Before
    public void start() throws Exception {
        picker = jsInterface("SelectImageAndCrop");
        uploads = Files.createTempDirectory("uploads");
        server = UploadServer.start(0, uploads);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ShadowActivity.IntentForResult pick(int port) {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        picker.pickFromGallery("http://127.0.0.1:" + port + "/upload", "onUpload");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9012, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pickedImageIsUploadedAndTheReplyReachesThePage() throws Exception {
        ShadowActivity.IntentForResult chooser = pick(server.getAddress().getPort());
        Uri image = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        waitFor(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);
        File[] kept = uploads.toFile().listFiles();
        assertEquals(1, kept.length);
        assertEquals(5, kept[0].length());
        assertEquals("onUpload(\"{\\\"name\\\":\\\"" + kept[0].getName() + "\\\",\\\"size\\\":5}\")", lastScript());
    }

    @Test
    public void failedUploadTellsTheUser() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ShadowActivity.IntentForResult chooser = pick(closedPort);
        File photo = File.createTempFile("photo", ".jpg");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("图片上传失败，请重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cancelledPickUploadsNothing() throws Exception {
        ShadowActivity.IntentForResult chooser = pick(server.getAddress().getPort());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, uploads.toFile().listFiles().length);
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void refusedPermissionsTellTheUser() {
        picker.pickFromGallery("http://127.0.0.1/upload", "onUpload");
        Activity acp = Robolectric.buildActivity(AcpActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        acp.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("授权后才能选择手机图片。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
