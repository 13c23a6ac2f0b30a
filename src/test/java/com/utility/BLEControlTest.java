/*
 * Drives the car lock flow from the page's bridge calls down to bytes on a simulated GATT link. A
 * bridge call starts scanning, and scanFinds delivers devices and waits out the scan. The tests
 * that go on to connect do so in a fixed order. A device is picked from the popup list unless the
 * saved address was found. lockAcceptsConnection answers the app's connectGatt, verifyPassword
 * completes the handshake, and only then can lock and unlock frames be checked. Assertions read
 * the last script sent to the page, the saved address, dialogs, toasts, logs and the latest bytes
 * written to the lock.
 */
package com.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elmevo.elevator.AppTestBase;
import com.evrivex.SharedPrivateCar.R;
import com.ixreno.control.util.BleByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/** The test plays the car lock through Robolectric's Bluetooth shadows. */
public class BLEControlTest extends AppTestBase {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private BluetoothAdapter adapter;
    private BluetoothDevice lock;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be on for the scan path; bluetoothOffAsksToTurnItOn switches it off
        // again.
        shadowOf(adapter).setEnabled(true);
        lock = adapter.getRemoteDevice(ADDRESS);
        // The lock gets a name because scanAndVerify expects the unnamed device it also finds to
        // be left out of the list.
        shadowOf(lock).setName("CarLock");
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Feeds every device to each scan callback registered with the shadow scanner, then idles 3.1
     * s of simulated time so a scan time-out up to that length comes due and the finished list is
     * handled.
     */
    private void scanFinds(BluetoothDevice... devices) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (BluetoothDevice device : devices) {
                // The BleManager stub reads only the device of each result, so RSSI -50 and the
                // empty scan record have no effect.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
        }
        idle(3100);
    }

    /** The lock offers service ffe0 with notify ffe4 and write ffe9 and takes the connection. */
    private void lockAcceptsConnection() {
        // Takes the first GATT client the app opened on the lock, so connectGatt must already have
        // been called.
        gatt = shadowOf(lock).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        notifyChar = new BluetoothGattCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept setCharacteristicNotification for the notify characteristic,
        // which the app needs before it can receive answer frames.
        shadowOf(gatt).allowCharacteristicNotification(notifyChar);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The 1.6 s idle runs the posted connection and discovery callbacks and any delayed first
        // write; the third byte of that write must be 0xB2.
        idle(1600);
        assertEquals((byte) 0xB2, written()[2]);
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * Builds a 20-byte notification frame of 0xBD, 0x11, the type byte and the payload from index
     * 3 on, with the rest zero. More than 17 payload values would overflow the array.
     */
    private void lockAnswers(int type, int... payload) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xBD;
        frame[1] = 0x11;
        frame[2] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        // The frame goes to the three-argument onCharacteristicChanged of the app's gatt callback,
        // and the 100 ms idle runs the main-thread post it makes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar, frame);
        idle(100);
    }

    /** Answers the apply-verify frame and checks the Key5-encrypted password frame that follows. */
    private void verifyPassword(int result) {
        lockAnswers(0xB3);
        // After the 0xB3 answer, the app's latest write must equal BleByteUtil's verify frame for
        // 123456. The 0xB6 answer then carries the result, which these tests set to 1 when the
        // password is accepted and 2 when it is wrong.
        assertArrayEquals(BleByteUtil.getVerifyPasswordByte("123456"), written());
        lockAnswers(0xB6, result);
    }

    private void scanAndVerify() {
        nativeJS.scanBluetooth("123456");
        BluetoothDevice nameless = adapter.getRemoteDevice("66:55:44:33:22:11");
        // The lock is reported twice and the nameless device once, yet the list below must hold
        // one entry, so repeats are dropped and nameless devices are not listed.
        scanFinds(lock, nameless, lock);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list_device);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking position 0 picks the lock, and the app opens the GATT connection to it.
        list.performItemClick(null, 0, 0);
        lockAcceptsConnection();
        verifyPassword(1);
    }

    @Test
    public void scanConnectsAndVerifiesTheChosenLock() {
        scanAndVerify();
        assertEquals("onBluetoothConnectChanged(\"1\",\"设备\")", lastScript());
        // Once verified, the lock's address is saved under deviceKey in the setting preferences,
        // the key autoConnectUsesTheSavedLock fills by hand.
        assertEquals(ADDRESS, activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("deviceKey", null));
        assertEquals("验证成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void wrongPasswordDisconnects() {
        nativeJS.scanBluetooth("123456");
        scanFinds(lock);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .<ListView>findViewById(R.id.list_device).performItemClick(null, 0, 0);
        lockAcceptsConnection();
        verifyPassword(2);
        assertEquals("密码错误请重新连接蓝牙设备", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong password both shows the dialog and closes the GATT link.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        nativeJS.scanBluetooth("123456");
        assertEquals("本功能需要开启手机蓝牙,是否允许", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With Bluetooth off only the question dialog appears and no device popup is created.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void autoConnectUsesTheSavedLock() throws Exception {
        // commit writes the address synchronously, so it is stored before autoConnectBluetooth
        // runs.
        activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("deviceKey", ADDRESS).commit();
        nativeJS.autoConnectBluetooth("{\"BluetoothPwd\":\"123456\",\"IsCarOwner\":1}");
        scanFinds(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), lock);
        // The saved address turned up in the scan, so the app connects straight away and shows no
        // device list.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        lockAcceptsConnection();
        verifyPassword(1);
        assertEquals("onBluetoothConnectChanged(\"1\",\"设备\")", lastScript());
    }

    @Test
    public void autoConnectWithoutTheSavedLockShowsTheList() throws Exception {
        activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("deviceKey", ADDRESS).commit();
        nativeJS.autoConnectBluetooth("{\"BluetoothPwd\":\"123456\",\"IsCarOwner\":1}");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(other).setName("OtherLock");
        scanFinds(other);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(1, popup.getContentView().<ListView>findViewById(R.id.list_device).getAdapter().getCount());
        // The saved lock never appears, so the other lock is only listed and no GATT connection is
        // opened to it.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
    }

    @Test
    public void lockAndUnlockNeedAVerifiedLock() {
        // Without a verified lock, the call only shows a dialog.
        nativeJS.lockWithBluetooth();
        assertEquals("请先连接蓝牙设备", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        scanAndVerify();

        nativeJS.lockWithBluetooth();
        // idle(0) runs only tasks already due, so 0xA1 must be written at once; 0xA2 follows
        // within a further 1.1 s of simulated time.
        idle(0);
        assertEquals((byte) 0xA1, written()[2]);
        idle(1100);
        assertEquals((byte) 0xA2, written()[2]);
        lockAnswers(0xA3);
        assertArrayEquals(BleByteUtil.getLockByte(), written());
        // The 0xA6 answer with payload 1, 0xA4 must make the app log its success message, trailing
        // newline included, under the tag checked here.
        lockAnswers(0xA6, 1, 0xA4);
        assertTrue(ShadowLog.getLogsForTag("调试").stream().anyMatch(l -> l.msg.equals("上锁指令执行成功\n")));

        nativeJS.unlockWithBluetooth();
        // The test skips 1.1 s past unlock's first frames and checks only the unlock frame the app
        // writes in answer to 0xA3.
        idle(1100);
        lockAnswers(0xA3);
        assertArrayEquals(BleByteUtil.getUnlockByte(), written());
    }

    @Test
    public void disconnectTellsThePageAndDropsTheLink() {
        scanAndVerify();
        nativeJS.disconnectBluetooth();
        // Disconnecting tells the page "0", closes the GATT link, and leaves later lock calls
        // needing a new connection.
        assertEquals("onBluetoothConnectChanged(\"0\",\"设备\")", lastScript());
        assertTrue(shadowOf(gatt).isClosed());
        nativeJS.lockWithBluetooth();
        assertEquals("请先连接蓝牙设备", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void linkDropTellsThePageAndTheUser() {
        scanAndVerify();
        // An unrequested link drop arrives as a disconnection from the shadow gatt; once its post
        // runs, the page gets "0" and the user gets a toast.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle(100);
        assertEquals("onBluetoothConnectChanged(\"0\",\"设备\")", lastScript());
        assertEquals("蓝牙连接失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
