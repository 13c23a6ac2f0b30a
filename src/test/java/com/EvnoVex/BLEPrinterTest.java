package com.EvnoVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elmevo.elevator.AppTestBase;
import com.mylhyl.acp.AcpActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The test finds the printer through the adapter's LE scan shadow; the printer itself is BLEPrinting's stand-in. */
public class BLEPrinterTest extends AppTestBase {
    static final String[] BLUETOOTH = {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private BLEPrinter printer;

    @Before
    public void start() {
        printer = jsInterface("BLEPrinter");
    }

    private void connect() {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        printer.Conntect("onPrinter");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("01:02:03:04:05:06");
        shadowOf(other).setName("Speaker");
        BluetoothDevice mpt = adapter.getRemoteDevice("0A:0B:0C:0D:0E:0F");
        shadowOf(mpt).setName("MPT-II");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -60, new byte[0]);
        scan.onLeScan(mpt, -60, new byte[0]);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private List<String> printed() {
        return ShadowLog.getLogsForTag("BLEPrinting").stream().map(l -> l.msg.substring("write ".length())).collect(Collectors.toList());
    }

    @Test
    public void conntectOpensTheFirstMptPrinter() {
        connect();
        assertEquals("onPrinter(\"ok\")", lastScript());
        assertEquals("设备已经找到:MPT-II", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        printer.Conntect("again");
        assertEquals("again(\"ok\")", lastScript());
    }

    @Test
    public void conntectWithoutPermissionTellsTheUser() {
        printer.Conntect("onPrinter");
        Intent ask = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity acp = Robolectric.buildActivity(AcpActivity.class, ask).setup().get();
        acp.onRequestPermissionsResult(1, BLUETOOTH, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请打开蓝牙权限，否则打印无法进行！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void printingSendsEscPosCommands() {
        connect();
        printer.POS_Reset();
        printer.POS_S_Align(1);
        printer.POS_S_TextOut("Hi", 8, 1, 1, 0, 0x08);
        printer.POS_TextOut("票", 0, 0, 0, 0, 0, 0);
        printer.POS_S_SetBarcode("123", 0, 0x49, 2, 60, 0, 2);
        printer.POS_S_SetQRcode("ab", 4, 0, 1);
        printer.POS_PrintPicture("logo.png", 96, 0, 0);
        printer.POS_FeedLine();
        printer.POS_CutPaper();
        List<String> printed = printed();
        assertEquals("1b40", printed.get(0));
        assertEquals("1b6101", printed.get(1));
        assertEquals("1b240800" + "1d2111" + "1b4d00" + "1b4501" + "1b2d00" + "1d4200" + "4869", printed.get(2));
        assertEquals("1c26" + "1b240000" + "1d2100" + "1b4d00" + "1b4500" + "1b2d00" + "1d4200" + "c6b1", printed.get(3));
        assertEquals("1b240000" + "1d7702" + "1d683c" + "1d6600" + "1d4802" + "1d6b4903" + "313233", printed.get(4));
        assertEquals("1b5a0001040200" + "6162", printed.get(5));
        // 96 x 48 dots, 12 bytes a row; row 12 is black from dot 16 to 79.
        String picture = printed.get(6);
        assertEquals("1d7630000c003000", picture.substring(0, 16));
        assertEquals("0000ffffffffffffffff0000", picture.substring(16 + 12 * 12 * 2, 16 + 13 * 12 * 2));
        assertEquals("0a", printed.get(7));
        assertEquals("1d564200", printed.get(8));
    }

    @Test
    public void statusQueriesAnswerOnlyWhenConnected() {
        assertFalse(printer.POS_QueryStatus("", 50, 1));
        assertFalse(printer.POS_RTQueryStatus("", 1, 50, 1));
        assertFalse(printer.POS_TicketSucceed(7, 50));
        connect();
        assertTrue(printer.POS_QueryStatus("", 50, 1));
        assertTrue(printer.POS_RTQueryStatus("", 1, 50, 1));
        assertTrue(printer.POS_TicketSucceed(7, 50));
        assertEquals("1d28480600303030303037", printed().get(printed().size() - 1));
    }
}
