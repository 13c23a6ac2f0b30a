/*
 * Stand-in for the printer SDK's Bluetooth LE link (com.lvrenyang.io), which no registry here serves.
 * The printer is a device, so this is a plain stand-in for it: Open checks the address, the bytes written
 * are logged as hex, and status requests are answered as an idle, ready printer would, nothing while not open.
 */
package com.lvrenyang.io;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BLEPrinting {
    private static final String TAG = "BLEPrinting";
    private IOCallBack callBack;
    private boolean opened;
    private final LinkedBlockingQueue<Byte> answers = new LinkedBlockingQueue<>();

    public void SetCallBack(IOCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean IsOpened() {
        return opened;
    }

    public void Open(String address, Context context) {
        opened = BluetoothAdapter.checkBluetoothAddress(address);
        if (opened) {
            callBack.OnOpen();
        } else {
            callBack.OnOpenFailed();
        }
    }

    public int Write(byte[] buffer, int offset, int count) {
        if (!opened) {
            return -1;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            hex.append(String.format("%02x", buffer[i] & 0xFF));
        }
        Log.i(TAG, "write " + hex);
        answer(buffer, offset, count);
        return count;
    }

    /** Reads up to count bytes, waiting at most timeout milliseconds in all. */
    public int Read(byte[] buffer, int offset, int count, int timeout) {
        if (!opened) {
            return 0;
        }
        long deadline = System.currentTimeMillis() + timeout;
        int read = 0;
        try {
            while (read < count) {
                Byte b = answers.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (b == null) {
                    break;
                }
                buffer[offset + read++] = b;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return read;
    }

    // The printer's side, for a request written on its own: DLE EOT n and GS r n get a status byte
    // with no error bits set, GS ( H fn 48 (process ID response) gets its ID back once the ticket is printed.
    private void answer(byte[] b, int i, int count) {
        if (count == 3 && b[i] == 0x10 && b[i + 1] == 0x04) {
            answers.add((byte) 0x12);
        } else if (count == 3 && b[i] == 0x1D && b[i + 1] == 0x72) {
            answers.add((byte) 0x00);
        } else if (count == 11 && b[i] == 0x1D && b[i + 1] == 0x28 && b[i + 2] == 0x48 && b[i + 5] == 0x30) {
            answers.add((byte) 0x37);
            answers.add((byte) 0x22);
            for (int k = 7; k < 11; k++) {
                answers.add(b[i + k]);
            }
            answers.add((byte) 0x00);
        }
    }
}
