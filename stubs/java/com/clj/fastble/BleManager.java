/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry here serves.
 * Only the members that BLEControl calls, doing the work on Android's own Bluetooth LE classes.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private Application context;
    private Handler handler;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private final Map<String, Connection> connections = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    /** Scans for the rule's time, reports each device once, then the whole list. */
    public void scan(final BleScanCallback callback) {
        final List<BleDevice> found = new ArrayList<>();
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            callback.onScanFinished(found);
            return;
        }
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice());
                for (BleDevice known : found) {
                    if (known.getKey().equals(device.getKey())) {
                        return;
                    }
                }
                found.add(device);
                callback.onScanning(device);
            }
        };
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        // Of the scan rule, this stub uses only the time-out; FastBle's scan also drops devices
        // that miss the rule's name, address or service UUID filters, which nothing here does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                callback.onScanFinished(found);
            }
        }, scanRuleConfig.getScanTimeOut());
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException("no device to connect"));
            return null;
        }
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        // No connect time-out is set, so a device that never answers leaves the attempt pending,
        // whereas FastBle fails the connection after its connect-over time.
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
        return connection.gatt;
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify characteristic not available"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException("descriptor write failed"));
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null) {
            return;
        }
        connection.notifyCallbacks.remove(characteristic.getUuid());
        connection.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("write characteristic not available"));
            return;
        }
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        connection.writeData.put(characteristic.getUuid(), data);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallbacks.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException("characteristic write failed"));
        }
    }

    private Connection connectionOf(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getKey());
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String uuidService, String uuidCharacteristic) {
        if (connection == null || uuidService == null || uuidCharacteristic == null) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    /** One link: Android's callbacks come in on a binder thread and go on to the app on the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
        final Map<UUID, byte[]> writeData = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void close() {
            closed = true;
            connections.remove(bleDevice.getKey());
            gatt.disconnect();
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            fail("service discovery did not start");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            close();
                            callback.onDisConnected(false, bleDevice, gatt, status);
                        } else {
                            fail("connection failed, status " + status);
                        }
                    }
                }
            });
        }

        private void fail(String description) {
            close();
            callback.onConnectFail(bleDevice, new BleException(description));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    callback.onServicesDiscovered(gatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        connections.put(bleDevice.getKey(), Connection.this);
                        callback.onConnectSuccess(bleDevice, gatt, status);
                    } else {
                        fail("service discovery failed, status " + status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                    if (notifyCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                        notifyCallback.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        private void changed(final UUID uuid, byte[] value) {
            final byte[] data = value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
                    byte[] data = writeData.remove(characteristic.getUuid());
                    if (writeCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The data always goes out as one write, so onWriteSuccess gets 1 of 1
                        // with the whole array; FastBle's write splits data into 20-byte packets
                        // by default and reports each packet's index, the count and its bytes.
                        writeCallback.onWriteSuccess(1, 1, data);
                    } else {
                        writeCallback.onWriteFailure(new BleException("write failed, status " + status));
                    }
                }
            });
        }
    }
}
