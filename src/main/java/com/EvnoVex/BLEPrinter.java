/*
 * Connects the page's JavaScript to a Bluetooth LE receipt printer. Conntect asks for Bluetooth
 * and location permissions and starts an LE scan with this object as the scan callback. onLeScan
 * then opens the first device whose name starts with "MPT" through the BLEPrinting transport. The
 * IOCallBack methods report the outcome to the page or as a native alert. The Pos instance is
 * bound to that transport in the constructor, so each JavaScript print call becomes printer
 * commands sent over the connection that Conntect sets up.
 */
package com.EvnoVex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.JavascriptInterface;

import com.lvrenyang.io.BLEPrinting;
import com.lvrenyang.io.IOCallBack;
import com.lvrenyang.io.Pos;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.elmevo.elevator.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEPrinter extends JSInterfaceActivity implements IOCallBack, BluetoothAdapter.LeScanCallback {
    /**
     * Alert text shown by OnOpenFailed when the transport cannot open the device that was found.
     */
    private static String MessageForConnectFail = "请先用蓝牙连接上打印机（如需要pin，请输入0000），在打印。";

    ExecutorService es                      = Executors.newScheduledThreadPool(30);
    /**
     * Command layer behind every POS_ method, bound to mBt in the constructor so its output goes
     * over that BLE connection.
     */
    Pos mPos                                = new Pos();
    /**
     * BLE transport: Conntect checks IsOpened to skip scanning, onLeScan calls Open, and its open,
     * fail and close events arrive in the IOCallBack methods below.
     */
    BLEPrinting mBt                         = new BLEPrinting();
    /**
     * Holds the outer instance so the anonymous permission listener and the scan runnable can pass
     * it as context and as scan callback; it is set on each Conntect call.
     */
    BLEPrinter _BLEPrinter                  = null;
    BluetoothAdapter mBluetoothAdapter      = null;
    /**
     * Name of the JavaScript function that receives "ok"; Conntect stores it and OnOpen reads it
     * later.
     */
    String ConnectCallBackMethod            = null;
    /**
     * Latch that lets only the first matching scan result open the printer; Conntect clears it
     * before each new scan.
     */
    boolean ifFind                          = false;

    /**
     * Wires the command layer to the transport and registers this object for its open, fail and
     * close events.
     */
    public BLEPrinter(MainActivity context){
        super(context);
        mPos.Set(mBt);
        mBt.SetCallBack(this);
    }

    /**
     * Entry point from JavaScript. If the transport is already open, the page gets "ok" at once
     * and no scan starts. Otherwise the latch is reset and scanning waits until Acp reports the
     * four permissions as granted. On denial, only an alert is raised and the JavaScript callback
     * is not called.
     */
    @JavascriptInterface
    public void Conntect(final String connectCallBackMethod){
        ConnectCallBackMethod = connectCallBackMethod;
        _BLEPrinter=this;
        if(mBt.IsOpened()){
            mainActivity.InvokeJSASyn(ConnectCallBackMethod,"ok");
            return;
        }
        ifFind=false;
        Acp.getInstance(_BLEPrinter).request(new AcpOptions.Builder()
                .setPermissions(
                        "android.permission.BLUETOOTH",
                        "android.permission.BLUETOOTH_ADMIN",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                )
                .build(),
                new AcpListener() {
                    // Gets the system adapter and scans with this object as LeScanCallback, so
                    // results arrive in onLeScan.
                    @Override
                    public void onGranted() {
                        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                        mBluetoothAdapter.startLeScan(_BLEPrinter);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        _BLEPrinter.mainActivity.NativeAlert("请打开蓝牙权限，否则打印无法进行！");
                    }
                });


    }

    /**
     * The transport has opened, so the page is told through the function saved by Conntect.
     */
    @Override
    public void OnOpen() {
        mainActivity.InvokeJSASyn(ConnectCallBackMethod,"ok");
    }

    @Override
    public void OnOpenFailed() {
        mainActivity.NativeAlert(MessageForConnectFail);
    }

    /**
     * Closing is reported only as a native alert; the page's JavaScript is not called.
     */
    @Override
    public void OnClose() {
        mainActivity.NativeAlert("打印机连接已经断开");
    }

    /*
     * 从 assets 读取图片，读取失败时返回 null
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath)
    {
        // The IOException is swallowed and bm stays null. BitmapFactory.decodeStream also returns
        // null for data it cannot decode, so callers see the same null in both cases.
        Bitmap bm=null;
        AssetManager am = context.getAssets();
        InputStream istr = null;
        try {
            istr = am.open(filePath);
            bm = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e1) {
        }
        return bm;
    }
    /**
     * path names an asset, not a file on storage. A null bitmap becomes an alert naming that path,
     * and nothing is sent to the printer.
     */
    @JavascriptInterface
    public void POS_PrintPicture(String path, int nWidth, int nBinaryAlgorithm, int nCompressMethod){
        Bitmap bitmap= this.getBitmapFromAsset(mainActivity,path);
        if (bitmap == null) {
            mainActivity.NativeAlert("图片读取失败：" + path);
            return;
        }
        mPos.POS_PrintPicture(bitmap, nWidth, nBinaryAlgorithm, nCompressMethod);
    }

    /*
     * 打印字符串。
     */
    @JavascriptInterface
    public void POS_S_TextOut(String pszString, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle){
        mPos.POS_S_TextOut(pszString, nOrgx, nWidthTimes, nHeightTimes, nFontType, nFontStyle);
    }

    /*
     * 按指定语言打印字符串。
     */
    @JavascriptInterface
    public void POS_TextOut(String pszString, int nLan, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle){
        mPos.POS_TextOut(pszString, nLan, nOrgx, nWidthTimes, nHeightTimes, nFontType, nFontStyle);
    }

    /*
     * 打印条形码
     */
    @JavascriptInterface
    public void POS_S_SetBarcode(String strCodedata, int nOrgx, int nType, int nWidthX, int nHeight, int nHriFontType, int nHriFontPosition){
        mPos.POS_S_SetBarcode(strCodedata, nOrgx, nType, nWidthX, nHeight, nHriFontType, nHriFontPosition);
    }

    /*
     * 打印QRCode
     */
    @JavascriptInterface
    public void POS_S_SetQRcode(String strCodedata, int nWidthX, int nVersion, int nErrorCorrectionLevel){
        mPos.POS_S_SetQRcode(strCodedata, nWidthX, nVersion, nErrorCorrectionLevel);
    }

    /*
     * 打印2个QRCode
     */
    @JavascriptInterface
    public void POS_DoubleQRCode(String QR1Data, int QR1Position, int QR1Ecc, int QR1Version, String QR2Data, int QR2Position, int QR2Ecc, int QR2Version, int ModuleSize){
        mPos.POS_DoubleQRCode(QR1Data, QR1Position, QR1Ecc, QR1Version, QR2Data, QR2Position, QR2Ecc, QR2Version, ModuleSize);
    }

    /*
     * 打印机走纸一行
     */
    @JavascriptInterface
    public void POS_FeedLine(){
        mPos.POS_FeedLine();
    }

    /*
     * 当前打印行左 中 右对准
     */
    @JavascriptInterface
    public void POS_S_Align(int align){
        mPos.POS_S_Align(align);
    }

    /*
     * 设置打印行距
     */
    @JavascriptInterface
    public void POS_SetLineHeight(int nHeight){
        mPos.POS_SetLineHeight(nHeight);
    }

    /*
     * 初始化打印机
     */
    @JavascriptInterface
    public void POS_Reset(){
        mPos.POS_Reset();
    }

    /*
     * 设置走纸单位
     */
    @JavascriptInterface
    public void POS_SetMotionUnit(int nHorizontalMU, int nVerticalMU){
        mPos.POS_SetMotionUnit(nHorizontalMU, nVerticalMU);
    }

    /*
     * 当前打印行设置区域宽度
     */
    @JavascriptInterface
    public void POS_S_SetAreaWidth(int nWidth){
        mPos.POS_S_SetAreaWidth(nWidth);
    }

    /*
     * 切纸
     */
    @JavascriptInterface
    public void POS_CutPaper(){
        mPos.POS_CutPaper();
    }
    /*
     * 蜂鸣
     */
    @JavascriptInterface
    public void POS_Beep(int nBeepCount, int nBeepMillis){
        mPos.POS_Beep(nBeepCount, nBeepMillis);
    }
    /*
     * 弹钱箱
     */
    @JavascriptInterface
    public void POS_KickDrawer(int nDrawerIndex, int nPulseTime){
        mPos.POS_KickDrawer(nDrawerIndex, nPulseTime);
    }
    /*
     * 设置打印速度
     */
    @JavascriptInterface
    public void POS_SetPrintSpeed(int nSpeed){
        mPos.POS_SetPrintSpeed(nSpeed);
    }

    /**
     * JavaScript receives only the boolean that Pos returns; the one-byte buffer is allocated anew
     * on each call and is not handed back.
     */
    @JavascriptInterface
    public boolean POS_QueryStatus(String status, int timeout, int MaxRetry){
        return mPos.POS_QueryStatus(new byte[1], timeout, MaxRetry);
    }

    /**
     * type is passed through to select the real-time query; as above, only the boolean result
     * reaches the page.
     */
    @JavascriptInterface
    public boolean POS_RTQueryStatus(String status, int type, int timeout, int MaxRetry){
        return mPos.POS_RTQueryStatus(new byte[1], type, timeout, MaxRetry);
    }

    @JavascriptInterface
    public boolean POS_TicketSucceed(int dwSendIndex, int timeout){
        return mPos.POS_TicketSucceed(dwSendIndex, timeout);
    }

    /**
     * The work is posted to the UI thread, so the ifFind check and set run one at a time even if
     * scan results arrive on other threads. Devices with no name are skipped. For example, a
     * device named "MPT-II" opens on first sight, and a second MPT device reported before the scan
     * stops is ignored by the latch.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (device == null)
                    return;
                String address = device.getAddress();
                String name = device.getName();
                if (name == null)
                    return;
                if (name.startsWith("MPT") && !ifFind) {
                    ifFind = true;
                    mainActivity.NativeAlert("设备已经找到:"+name);
                    // Open is requested before the scan is stopped, with this object passed as the
                    // second argument.
                    mBt.Open(address, _BLEPrinter);
                    BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    // 停止扫描需传入启动扫描时的同一回调
                    mBluetoothAdapter.stopLeScan(_BLEPrinter);
                }
            }
        });
    }
}
