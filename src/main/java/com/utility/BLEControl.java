/*
 * Finds a Bluetooth LE device, connects to it, unlocks it with a password exchange and then sends
 * lock or unlock orders. A scan either connects straight to the device key saved by an earlier
 * successful verification or shows a popup list to pick from. The connection picks one of two
 * known GATT service/characteristic sets and turns on notifications. All writes and replies then
 * pass through one Handler, whose message codes space out packets, parse 20-byte replies and tear
 * the link down. The step field gates the public order methods: 1 once notifications are on, 2
 * once the device accepts the password, and 0 again after teardown.
 */
package com.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixreno.control.util.BleByteUtil;
import com.ixreno.control.util.StringUtils;
import com.ixreno.control.util.ToastUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.evrivex.SharedPrivateCar.R;
import com.elmevo.elevator.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEControl {

    //加载动画
    private ProgressDialog progressDialog;
    /**
     * Created in initScanPop and handed to mResultAdapter, so the adapter reads this same list;
     * every add or clear must be followed by notifyDataSetChanged to show up.
     */
    private List<BleDevice> bleDeviceList;
    private PopupWindow scanPop;
    private ResultAdapter mResultAdapter;

    /**
     * Key of the device to connect to without showing the list. scanBluetooth sets it to null so
     * the list always appears. autoConnectBluetooth loads it from the "setting" preferences, which
     * the 0xB6 success branch of checkValue writes.
     */
    String deviceKey;
    /**
     * Chosen either by a list click or by a key match in onScanFinished. Every write, notify,
     * stopNotify and removeBond call uses it.
     */
    private BleDevice bleDevice; //当前蓝牙实例
    /**
     * These three are filled only in onConnectSuccess. They stay null until the first connection
     * that finds a known service, and they keep the last device's values after a disconnect.
     */
    private String UUID_SERVICE;  //服务
    private String UUID_NOTIFY;   //特征值  需要可通知
    private String UUID_WRITE;  //特征值  需要可写入
    //蓝牙验证状态
    //0 未验证
    //1 验证中
    //2 已验证
    private int step;
    /**
     * Sent to the device only when it is exactly 6 characters long; see the 0xB3 branch of
     * checkValue.
     */
    private String blePassword;         //蓝牙密码
    /**
     * Request code passed with the enable-Bluetooth intent in scanBluetooth and
     * autoConnectBluetooth.
     */
    private static final int REQUEST_OPEN_BT = 200;
    /**
     * Chooses which order checkValue sends after a 0xA3 reply. By the log texts, 1 is lock, 2 is
     * unlock, 3 is get data and 4 is remote learning. It must be set before sendControlOrder runs,
     * because the order is picked only when the reply arrives.
     */
    private int orderType;              //指令类型

    MainActivity mainActivity;

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * BLEControl. BLE callbacks post here instead of acting directly, and delayed posts give the
     * spacing between packets.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Debug log sink. Null or empty texts are dropped.
                case 0:
                    if (!StringUtils.isEmpty((String) msg.obj)) {
                        Log.e("调试", (String) msg.obj);
                    }
                    break;
                // Every write to the device goes through here, so sendMessageDelayed can schedule
                // packets at fixed offsets.
                case 1:
                    bleSendMessage((byte[]) msg.obj);
                    break;
                case 3:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Connection failure or unexpected drop. It chains into message 8, so the failure
                // always ends in a full closeBluetooth teardown.
                case 4:
                    handler.sendEmptyMessage(8);
                    ToastUtil.showMessage(mainActivity, "蓝牙连接失败，请重试");
                    break;
                case 5: //连接蓝牙状态
                    progressDialog.setMessage("蓝牙连接中");
                    break;
                // Posted 5000 ms ahead by sendVerifyPasswordOrder and cancelled by
                // removeMessages(6) when a 0xB6 reply arrives. When it fires, it only logs and
                // closes the dialog; the link stays up.
                case 6:
                    handler.sendMessage(handler.obtainMessage(0, "验证蓝牙密码超时\n"));
                    progressDialog.dismiss();
                    break;
                // Full teardown: dialog, pending timeout, connection, step, bond and notification.
                case 8:
                    handler.sendMessage(handler.obtainMessage(0, "断开蓝牙连接界面重置\n"));
                    closeBluetooth();
                    break;
                // Carries a 20-byte notification from onCharacteristicChanged so that the reply is
                // parsed on the handler thread.
                case 9://该报文用于接收到message返回的值
                    checkValue((byte[]) msg.obj);
                    break;
            }
        }
    };

    /**
     * Configures the shared BleManager with a 3000 ms scan timeout, so each scan ends in
     * onScanFinished about 3 s after it starts. The dialog cannot be cancelled by the user; only
     * code paths close it.
     */
    public BLEControl(MainActivity activity) {
        this.mainActivity = activity;
        BleManager.getInstance().init(mainActivity.getApplication());
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder()
                .setScanTimeOut(3000)
                .build());
        progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * 扫描蓝牙设备
     */
    public void startScanBle() {
        // initScanPop creates bleDeviceList and its adapter, so it must run before the clear below.
        if (scanPop == null)
            initScanPop();
        progressDialog.setMessage("蓝牙扫描中");
        // show() is posted to the UI thread so this method can be entered from callers on other
        // threads.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        // Each scan starts from an empty list. Because the adapter holds this same list, the popup
        // empties too.
        bleDeviceList.clear();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                // Devices with no visible name are skipped. Duplicates are detected by address, so
                // two devices sharing a name show as two entries.
                if (!StringUtils.isEquals("", StringUtils.removeAllSpace(result.getDevice().getName()))) {
                    // Counts list entries whose key equals the new result's key. A result is added
                    // only when the count is 0, so each device appears once however often it
                    // advertises.
                    int i = 0;
                    for (BleDevice bleDevice : bleDeviceList) {
                        if (StringUtils.isEquals(bleDevice.getKey(), result.getKey()))
                            i++;
                    }
                    if (i == 0) {
                        bleDeviceList.add(result);//在此把扫描到的蓝牙加载进去
                        mResultAdapter.notifyDataSetChanged();// 刷新显示扫描到的蓝牙
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                handler.sendMessage(handler.obtainMessage(0, "扫描完成"));
                progressDialog.dismiss();
                if (bleDeviceList.size() == 0) {
                    ToastUtil.showMessage(mainActivity, "未发现可连接的蓝牙设备，请重试");
                } else {
                    BleDevice savedDevice = null;
                    if (deviceKey != null) {
                        // The saved key is matched against the full scan result, not the filtered
                        // list. If nothing matches, the list is shown so that a device can be picked.
                        for (int i = 0; i < scanResultList.size(); i++) {
                            if (scanResultList.get(i).getKey().equals(deviceKey)) {
                                savedDevice = scanResultList.get(i);
                                break;
                            }
                        }
                    }
                    if (savedDevice != null) {
                        bleDevice = savedDevice;
                        // The direct connect is run on the UI thread because it touches the popup
                        // and the dialog. disconnectAllDevice first keeps at most one device
                        // linked.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance().disconnectAllDevice();
                                scanPop.dismiss();
                                progressDialog.setMessage("正在连接蓝牙设备");
                                progressDialog.show();
                                connectDevice();
                            }
                        });
                    } else {
                        showPop();
                        mResultAdapter.notifyDataSetChanged();// 刷新显示扫描到的蓝牙
                    }
                }
            }
        });
    }
    //显示mac地址列表
    private void showPop() {
        // Anchored on the decor view so the list is centred over the whole activity window.
        scanPop.showAtLocation(mainActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
        // The window is dimmed while the list is open. The dismiss listener in initScanPop restores
        // alpha to 1.
        lp.alpha = 0.7f;
        mainActivity.getWindow().setAttributes(lp);
    }
    //初始化蓝牙列表
    private void initScanPop() {
        // Built once and reused by later scans; startScanBle calls this only while scanPop is
        // null.
        scanPop = new PopupWindow(mainActivity);
        @SuppressLint("InflateParams")
        View settingPop = mainActivity.getLayoutInflater().inflate(R.layout.pop_scan_ble, null);
        scanPop.setWidth(LayoutParams.MATCH_PARENT);
        DisplayMetrics metric = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        scanPop.setHeight(metric.heightPixels * 7 / 10);
        // This later call is the height in effect, so the popup wraps the list's content.
        scanPop.setHeight(LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, with focusable and outside-touchable enabled, a
        // touch outside the list closes the popup.
        scanPop.setBackgroundDrawable(new BitmapDrawable());
        scanPop.setFocusable(true);
        scanPop.setOutsideTouchable(true);
        scanPop.setContentView(settingPop);
        scanPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
                lp.alpha = 1f;
                mainActivity.getWindow().setAttributes(lp);
            }
        });
        ListView list_device = settingPop.findViewById(R.id.list_device);
        bleDeviceList = new ArrayList<>();
        mResultAdapter = new ResultAdapter(mainActivity, bleDeviceList);
        list_device.setAdapter(mResultAdapter);
        // Picking a row drops any current link, takes that scan result as bleDevice and starts
        // connecting. The list therefore decides the device whenever no saved key matched.
        list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BleManager.getInstance().disconnectAllDevice();
                bleDevice = bleDeviceList.get(position);
                scanPop.dismiss();
                progressDialog.setMessage("正在连接蓝牙设备");
                progressDialog.show();
                connectDevice();
            }
        });
    }

    //连接蓝牙
    private void connectDevice() {
        // Message 5 changes the dialog text; the dialog itself is shown in onStartConnect.
        handler.sendEmptyMessage(5); //连接蓝牙状态
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            @Override//说明主机已经开始连接副设备
            public void onStartConnect() {
                progressDialog.show();
            }

            @Override//连接失败
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                handler.sendEmptyMessage(4);
                handler.sendMessage(handler.obtainMessage(0, "连接失败"));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                handler.sendMessage(handler.obtainMessage(0, "连接成功---------->".concat(StringUtils.getDate())));
                // The first service set is checked first and wins if both exist. If neither
                // exists, message 8 tears the link down and notifications are never turned on.
                BluetoothGattService gattServiceBaiTai = gatt.getService(UUID.fromString("2f2dfff0-2e85-649d-3545-3586428f5da3"));
                BluetoothGattService gattServiceFfe0 = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                if (gattServiceBaiTai != null) {
                    UUID_SERVICE = gattServiceBaiTai.getUuid().toString();
                    UUID_NOTIFY = gattServiceBaiTai.getCharacteristic(UUID.fromString("2f2dfff4-2e85-649d-3545-3586428f5da3")).getUuid().toString();
                    UUID_WRITE = gattServiceBaiTai.getCharacteristic(UUID.fromString("2f2dfff5-2e85-649d-3545-3586428f5da3")).getUuid().toString();
                } else if (gattServiceFfe0 != null) {
                    UUID_SERVICE = gattServiceFfe0.getUuid().toString();
                    UUID_NOTIFY = gattServiceFfe0.getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb")).getUuid().toString();
                    UUID_WRITE = gattServiceFfe0.getCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb")).getUuid().toString();
                } else {
                    handler.sendMessage(handler.obtainMessage(0, "未找到对应的蓝牙读写服务UUID"));
                    handler.sendEmptyMessage(8);
                    return;
                }
                // Called only after the three UUID fields are filled, since notify and every later
                // write depend on them.
                addNotify();
            }

            //蓝牙中途断开 会调用此方法
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // A drop that this app did not ask for goes through message 4 and then 8, which
                // also clears step. The page is told the link is down with "0".
                if (!isActiveDisConnected) {
                    handler.sendEmptyMessage(4);
                }
                handler.sendMessage(handler.obtainMessage(0, "连接断开---------->".concat(StringUtils.getDate())));
                // The page gets "0" on every disconnect, whether or not this app asked for it.
                mainActivity.InvokeJSASyn("onBluetoothConnectChanged","0","设备");
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.sendMessage(handler.obtainMessage(0, "发现读写服务".concat(StringUtils.getDate())));
            }
        });
    }

    /**
     * Writes one packet to the write characteristic of the current device. A failure logs and
     * closes the dialog; nothing is retried, so any delayed packets queued behind it are still
     * sent.
     */
    private void bleSendMessage(byte[] message) {
        BleManager.getInstance().write(bleDevice, UUID_SERVICE, UUID_WRITE, message, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                handler.sendMessage(handler.obtainMessage(0, "发出：".concat(String.valueOf(HexUtil.encodeHex(justWrite)))));
            }

            @Override
            public void onWriteFailure(BleException exception) {
                handler.sendMessage(handler.obtainMessage(0, "发出失败，请重试"));
                handler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Turns on notifications. On success step becomes 1 and the password exchange starts at once.
     * On failure it only logs, and the link stays at step 0.
     */
    private void addNotify() {
        handler.sendMessage(handler.obtainMessage(0, "打开接收数据通知----->".concat(StringUtils.getDate())));
        BleManager.getInstance().notify(bleDevice, UUID_SERVICE, UUID_NOTIFY, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                step = 1;
                handler.sendMessage(handler.obtainMessage(0, "打开通知成功----->".concat(StringUtils.getDate())));
                progressDialog.dismiss();
                handler.sendMessage(handler.obtainMessage(0, "验证密码"));
                sendVerifyPasswordOrder();
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                handler.sendMessage(handler.obtainMessage(0, "打开通知失败----->".concat(StringUtils.getDate())));
            }

            @Override              //data是从蓝牙中获取的数据
            public void onCharacteristicChanged(byte[] data) {
                handler.sendMessage(handler.obtainMessage(0, "收到：".concat(String.valueOf(HexUtil.encodeHex(data))) + "\n"));
                // Any incoming packet cancels a pending orderTimeOut runnable.
                handler.removeCallbacks(orderTimeOut);//移除超时消息
                // Only 20-byte packets are parsed. Other lengths are logged and ignored.
                if (data.length == 20) {        //如果data长度为20
                    handler.sendMessage(handler.obtainMessage(9, data));
                }
            }
        });
    }

    /**
     * Schedules the opening exchange: a handshake packet at 0 ms and again at 500 ms, then the
     * apply-verify packet at 1500 ms. A 5000 ms timeout (message 6) runs alongside. The device's
     * 0xB3 reply makes checkValue send the password, and its 0xB6 reply cancels the timeout.
     */
    private void sendVerifyPasswordOrder() {
        progressDialog.setMessage("正在验证密码");
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        handler.sendEmptyMessageDelayed(6, 5000);
        handler.sendMessage(handler.obtainMessage(1, BleByteUtil.getHandshakeByte()));
        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getHandshakeByte()), 500);
        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getApplyVerifyByte()), 1500);
    }

    //判断返回码
    private void checkValue(byte[] values) {
        // The case labels are cast to byte because Java bytes are signed. 0xA3 is 163 as an int,
        // which no byte can hold, but (byte) 0xA3 is -93 and matches the received value.
        switch (values[2]) {
            // Reply to the random request from sendControlOrder. After its payload is handed to
            // Key1Decryption, the order chosen by orderType goes out 50 ms later.
            case (byte) 0xA3:       //处理步骤1报文
                BleByteUtil.Key1Decryption(Arrays.copyOfRange(values, 3, 19));
                switch (orderType) {
                    case 1:
                        handler.sendMessage(handler.obtainMessage(0, "发送上锁命令"));
                        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getLockByte()), 50);
                        break;
                    case 2:
                        handler.sendMessage(handler.obtainMessage(0, "发送开锁指令"));
                        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getUnlockByte()), 50);
                        break;
                    case 3:
                        handler.sendMessage(handler.obtainMessage(0, "发送获取数据"));
                        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getStatusByte()), 50);
                        break;
                    case 4:
                        handler.sendMessage(handler.obtainMessage(0, "发送学习状态"));
                        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getLearningStatusByte()), 50);
                        break;
                }
                break;
            // Reply to the apply-verify packet. If blePassword is not exactly 6 characters,
            // nothing is sent, and message 6 later ends the wait after 5 s.
            case (byte) 0xB3:
                BleByteUtil.Key4Decryption(Arrays.copyOfRange(values, 3, 19));
                handler.sendMessage(handler.obtainMessage(0, "验证密码"));
                if (blePassword.length() == 6) {
                    handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getVerifyPasswordByte(blePassword)), 50);
                }
                break;
            case (byte) 0xA8://Data0：二进制
                handler.sendMessage(handler.obtainMessage(0, "Data0二进制:"));
                handler.sendMessage(handler.obtainMessage(0, BleByteUtil.byte2String(values[3])));

                break;
            // Control result. values[3] gives the outcome (1 success, 2 timeout, 3 failure, 4
            // format or key error) and values[4] names the order. Whatever the outcome, values[5]
            // is logged and the dialog is closed.
            case (byte) 0xA6: //处理控制报文
                switch (values[3]) {
                    case 1:
                        switch (values[4]) {
                            case (byte) 0xA5:
                                handler.sendMessage(handler.obtainMessage(0, "开锁指令执行成功\n"));
                                break;
                            case (byte) 0xA4:
                                handler.sendMessage(handler.obtainMessage(0, "上锁指令执行成功\n"));
                                break;
                            case (byte) 0xAB:
                                handler.sendMessage(handler.obtainMessage(0, "启动指令执行成功\n"));
                                break;
                            case (byte) 0xAC:
                                handler.sendMessage(handler.obtainMessage(0, "熄火指令执行成功\n"));
                                break;
                            case (byte) 0xAD:
                                handler.sendMessage(handler.obtainMessage(0, "进入遥控器学习状态指令执行成功\n"));
                                new AlertDialog.Builder(mainActivity).setMessage("请在10秒内按下遥控器任意键，按完后请在10秒后确认遥控器是否可以控车，如果控车失败请重复上述步骤。")
                                        .setPositiveButton("确定", null).show();
                                break;
                            // A success with no order code. The remote-learning hint is shown only
                            // when the pending orderType is 4.
                            case 0:
                                handler.sendMessage(handler.obtainMessage(0, "指令执行成功\n"));
                                if (orderType == 4)
                                    new AlertDialog.Builder(mainActivity).setMessage("请在10秒内按下遥控器任意键，按完后请在10秒后确认遥控器是否可以控车，如果控车失败请重复上述步骤。")
                                            .setPositiveButton("确定", null).show();
                                break;
                        }
                        break;
                    case 2:
                        handler.sendMessage(handler.obtainMessage(0, "控制指令超时\n"));
                        break;
                    case 3:
                        switch (values[4]) {
                            case (byte) 0xA5:
                                handler.sendMessage(handler.obtainMessage(0, "开锁指令执行失败\n"));
                                break;
                            case (byte) 0xA4:
                                handler.sendMessage(handler.obtainMessage(0, "上锁指令执行失败\n"));
                                break;
                            case (byte) 0xAB:
                                handler.sendMessage(handler.obtainMessage(0, "启动指令执行失败\n"));
                                break;
                            case (byte) 0xAC:
                                handler.sendMessage(handler.obtainMessage(0, "熄火指令执行失败\n"));
                                break;
                            case (byte) 0xAD:
                                handler.sendMessage(handler.obtainMessage(0, "进入遥控器学习状态指令执行失败\n"));
                                break;
                            default:
                                handler.sendMessage(handler.obtainMessage(0, "指令执行失败\n"));
                                break;
                        }
                        break;
                    case 4:
                        handler.sendMessage(handler.obtainMessage(0, "指令格式错误/AES密钥错误。\n"));
                        break;
                }
                handler.sendMessage(handler.obtainMessage(0, "Data2二进制:"));
                handler.sendMessage(handler.obtainMessage(0, BleByteUtil.byte2String(values[5]) + "\n"));
                handler.sendEmptyMessage(3);
                break;
            // Password result. It cancels the 5 s timeout and closes the dialog before the outcome
            // is read from values[3].
            case (byte) 0xB6://处理验证密码
                handler.removeMessages(6);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (values[3]) {
                    // The device key is stored so that autoConnectBluetooth can later connect
                    // without the list. The page is told "1", and step 2 unlocks lockWithBluetooth
                    // and unlockWithBluetooth.
                    case 1:
                        handler.sendMessage(handler.obtainMessage(0, "密码正确\n"));

                        SharedPreferences sp = mainActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("deviceKey", bleDevice.getKey());
                        editor.apply();

                        mainActivity.InvokeJSASyn("onBluetoothConnectChanged","1","设备");
                        step = 2;
                        new AlertDialog.Builder(mainActivity).setMessage("验证成功").setPositiveButton("确定", null).show();
                        break;
                    case 2:
                        // A wrong password tears the link down through message 8, so the user must
                        // scan and connect again.
                        handler.sendEmptyMessage(8);
                        handler.sendMessage(handler.obtainMessage(0, "密码错误\n"));
                        new AlertDialog.Builder(mainActivity).setMessage("密码错误请重新连接蓝牙设备").setCancelable(false)
                                .setPositiveButton("确定", null).show();
                        break;
                    case 3:
                        handler.sendMessage(handler.obtainMessage(0, "需验证密码\n"));
                        break;

                    case 4:
                        handler.sendMessage(handler.obtainMessage(0, "修改密码成功\n"));
                        new AlertDialog.Builder(mainActivity).setMessage("密码修改成功").setPositiveButton("确定", null).show();
                        break;
                    case 5:
                        handler.sendMessage(handler.obtainMessage(0, "修改密码失败\n"));
                        new AlertDialog.Builder(mainActivity).setMessage("密码修改失败").setCancelable(false)
                                .setPositiveButton("确定", null).show();
                        break;
                }
                break;
        }

    }
    /**
     * Teardown order: close the dialog, cancel orderTimeOut, drop every link, reset step, remove
     * the bond, then stop notifications. stopNotify uses the UUIDs of the last connection.
     */
    private void closeBluetooth() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        handler.removeCallbacks(orderTimeOut);
        BleManager.getInstance().disconnectAllDevice();

        step = 0;
        removeBond();
        stopNotify();
    }

    private void stopNotify() {
        BleManager.getInstance().stopNotify(bleDevice, UUID_SERVICE, UUID_NOTIFY);
    }

    //通过反射解除与当前设备的配对
    private void removeBond() {
        // Looks for a bonded device with the same address as bleDevice and calls BluetoothDevice's
        // removeBond by reflection. Any exception is printed and ignored, so teardown carries on.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (bleDevice != null) {
                    if (device.getAddress().equals(bleDevice.getDevice().getAddress())) {
                        try {
                            Method m = device.getClass()
                                    .getMethod("removeBond");
                            m.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Starts a two-packet exchange: wake-up now, random request after 1000 ms. The device's 0xA3
     * reply then triggers the actual order in checkValue according to orderType.
     */
    private void sendControlOrder() {
        switch (orderType) {
            case 1:
                handler.sendMessage(handler.obtainMessage(0, "申请上锁控制"));
                break;
            case 2:
                handler.sendMessage(handler.obtainMessage(0, "申请开锁控制"));
                break;
            case 3:
                handler.sendMessage(handler.obtainMessage(0, "申请获取数据"));
                break;
            case 4:
                handler.sendMessage(handler.obtainMessage(0, "遥控器学习"));
                break;
        }
        handler.sendMessage(handler.obtainMessage(1, BleByteUtil.getWakeupHostByte()));
        handler.sendMessageDelayed(handler.obtainMessage(1, BleByteUtil.getRandomByte()), 1000);
    }

    /**
     * 执行超时处理
     */
    private Runnable orderTimeOut = new Runnable() {
        @Override
        public void run() {
            // Logs the timeout and closes the dialog; the connection and step are left as they
            // are.
            handler.sendMessage(handler.obtainMessage(0, "指令发出超时"));
            handler.removeCallbacks(orderTimeOut);//移除消息
            handler.sendEmptyMessage(3);
        }
    };

    /**
     * Lock is allowed only after the password was accepted (step 2). Otherwise a dialog asks the
     * user to connect first.
     */
    public void lockWithBluetooth() {
        if (step == 2) {
            orderType = 1;
            sendControlOrder();
        } else {
            new AlertDialog.Builder(mainActivity).setMessage("请先连接蓝牙设备").setPositiveButton("确定", null).show();
        }
    }

    public void unlockWithBluetooth() {
        if (step == 2) {
            orderType = 2;
            sendControlOrder();
        } else {
            new AlertDialog.Builder(mainActivity).setMessage("请先连接蓝牙设备").setPositiveButton("确定", null).show();
        }
    }

    /**
     * The page is told "0" through the static MainActivity reference before the teardown runs.
     */
    public void disconnectBluetooth() {
        MainActivity.singleMainActivity.InvokeJSASyn("onBluetoothConnectChanged","0","设备");
        closeBluetooth();
    }

    /**
     * Manual scan. With Bluetooth off it only asks to enable it and neither scans nor keeps pwd.
     * Otherwise it clears deviceKey so the device list is always shown, then scans with the given
     * password.
     */
    public void scanBluetooth(String pwd){
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new AlertDialog.Builder(mainActivity).setMessage("本功能需要开启手机蓝牙,是否允许").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mainActivity.startActivityForResult(enableIntent, REQUEST_OPEN_BT);
                }
            }).setNeutralButton("取消", null).show();
        } else {
            deviceKey = null;
            blePassword = pwd;
            startScanBle();
        }
    }

    /**
     * Expects JSON with a string "BluetoothPwd" and an integer "IsCarOwner". A missing key throws
     * JSONException, and a value of another type fails the cast. Unlike scanBluetooth, the
     * password and saved key are set even when Bluetooth is off.
     */
    public void autoConnectBluetooth(String params) throws JSONException{//开始输入参数寻找蓝牙设备
        JSONObject jsonP=new JSONObject(params);
        String pwd=(String) jsonP.get("BluetoothPwd");
        Integer isCarOwner=(Integer) jsonP.get("IsCarOwner");
        SharedPreferences sp = mainActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Null when no device has passed verification yet, in which case the scan falls back to
        // showing the list.
        deviceKey = sp.getString("deviceKey", null);
        blePassword = pwd;//传进来的密码
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new AlertDialog.Builder(mainActivity).setMessage("本功能需要开启手机蓝牙,是否允许").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mainActivity.startActivityForResult(enableIntent, REQUEST_OPEN_BT);
                }
            }).setNeutralButton("取消", null).show();
        } else {
            startScanBle();
        }
    }
}
