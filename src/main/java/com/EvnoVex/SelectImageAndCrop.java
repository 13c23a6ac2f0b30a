/*
 * Lets the page pick an image from the device and upload it. pickFromGallery stores the upload URL
 * and callback name, asks Acp for storage permissions, and opens a system chooser for image
 * content under request code 9012. onActivityResult turns the returned Uri into a File and hands
 * it, with the stored URL and callback, to JSInterfaceCommon.uploadAndCallBack. A result under
 * 9013 takes the file from UCrop's output instead.
 */
package com.EvnoVex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.yalantis.ucrop.UCrop;
import com.elmevo.elevator.MainActivity;

import java.io.File;
import java.util.List;

public class SelectImageAndCrop extends JSInterfaceActivity {
    /**
     * The callback name and upload target stay in fields because they must last until the activity
     * result arrives.
     */
    String callBack = null;
    int SelectImageAndCropCode = 9012;
    int CropCode = 9013;
    String uploadUrl = null;
    Uri CropUri = null;

    public SelectImageAndCrop(MainActivity context){
        super(context);
    }


    /**
     * Only stores the two values; no picker is started.
     */
    public void selectImageAndCrop(String uploadUrl, String callBack){
        this.callBack = callBack;
        this.uploadUrl = uploadUrl;
    }


    @JavascriptInterface
    public void pickFromGallery(final String uploadUrl, String callback){
        this.uploadUrl=uploadUrl;
        this.callBack=callback;
        Acp.getInstance(mainActivity).request(new AcpOptions.Builder()
                        .setPermissions(
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE")
                        .build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                    Intent intent = new Intent();
                    intent.setType("image/*");// 选择图片
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE); // 只选可打开的内容
                    mainActivity.startActivityForResult(Intent.createChooser(intent,
                            "选择图片"), SelectImageAndCropCode);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        mainActivity.NativeAlert("授权后才能选择手机图片。");
                    }
                });
    }


    @Override
    public int onActivityResult(int requestCode, int resultCode, Intent data){
        if(SelectImageAndCropCode==requestCode){
            // A cancelled or failed pick is still reported as handled with 1, and no upload or
            // callback follows.
            if(resultCode!=Activity.RESULT_OK)return 1;
            Uri uri = data.getData();
            File sourceFile = JSInterfaceCommon.uriToFile(uri, mainActivity);
            JSInterfaceCommon.uploadAndCallBack(uploadUrl, callBack, data, sourceFile, mainActivity);
            return 1;
        }
        else if(CropCode==requestCode){
            // The file path comes from the Uri that UCrop.getOutput returns for this result.
            Uri uri = UCrop.getOutput(data);
            String path = uri.getPath();
            File sourceFile = new File(path);
            JSInterfaceCommon.uploadAndCallBack(uploadUrl, callBack, data, sourceFile, mainActivity);
            return 1;
        }
        return 0;
    }
}
