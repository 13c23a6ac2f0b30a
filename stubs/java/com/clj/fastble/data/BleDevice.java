/* Stand-in for FastBle's scanned device (see com.clj.fastble.BleManager): its key is the address. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getKey() {
        return device.getAddress();
    }
}
