/*
 * Stand-in for the printer SDK's command layer (com.lvrenyang.io), which no registry here serves.
 * Each POS_* method turns its arguments into ESC/POS command bytes and writes them through the link.
 */
package com.lvrenyang.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Pos {
    private static final String GBK = "GBK";
    private BLEPrinting io;

    public void Set(BLEPrinting io) {
        this.io = io;
    }

    private void write(byte[] command) {
        io.Write(command, 0, command.length);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /*
     * nFontStyle: 0x08 bold, 0x80 underline, 0x200 white on black.
     * nWidthTimes and nHeightTimes: 0 (normal) to 7 (eight times).
     */
    private void textOut(byte[] prefix, byte[] text, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle) {
        write(concat(prefix,
                bytes(0x1B, 0x24, nOrgx & 0xFF, (nOrgx >> 8) & 0xFF),
                bytes(0x1D, 0x21, ((nWidthTimes & 7) << 4) | (nHeightTimes & 7)),
                bytes(0x1B, 0x4D, nFontType),
                bytes(0x1B, 0x45, (nFontStyle & 0x08) != 0 ? 1 : 0),
                bytes(0x1B, 0x2D, (nFontStyle & 0x80) != 0 ? 1 : 0),
                bytes(0x1D, 0x42, (nFontStyle & 0x200) != 0 ? 1 : 0),
                text));
    }

    public void POS_S_TextOut(String pszString, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle) {
        textOut(new byte[0], pszString.getBytes(Charset.forName(GBK)), nOrgx, nWidthTimes, nHeightTimes, nFontType, nFontStyle);
    }

    /*
     * nLan 0: Chinese (FS &, GBK). Any other nLan is the ESC t code page, and the text is sent in
     * that page's character set (2: IBM850, 16: windows-1252, 17: IBM866, otherwise IBM437).
     */
    public void POS_TextOut(String pszString, int nLan, int nOrgx, int nWidthTimes, int nHeightTimes, int nFontType, int nFontStyle) {
        if (nLan == 0) {
            textOut(bytes(0x1C, 0x26), pszString.getBytes(Charset.forName(GBK)), nOrgx, nWidthTimes, nHeightTimes, nFontType, nFontStyle);
            return;
        }
        String charset = nLan == 2 ? "IBM850" : nLan == 16 ? "windows-1252" : nLan == 17 ? "IBM866" : "IBM437";
        textOut(bytes(0x1C, 0x2E, 0x1B, 0x74, nLan), pszString.getBytes(Charset.forName(charset)),
                nOrgx, nWidthTimes, nHeightTimes, nFontType, nFontStyle);
    }

    /* nType is the GS k barcode system, 0x41 (UPC-A) to 0x49 (CODE128). */
    public void POS_S_SetBarcode(String strCodedata, int nOrgx, int nType, int nWidthX, int nHeight, int nHriFontType, int nHriFontPosition) {
        byte[] data = strCodedata.getBytes(Charset.forName(GBK));
        write(concat(bytes(0x1B, 0x24, nOrgx & 0xFF, (nOrgx >> 8) & 0xFF),
                bytes(0x1D, 0x77, nWidthX),
                bytes(0x1D, 0x68, nHeight),
                bytes(0x1D, 0x66, nHriFontType),
                bytes(0x1D, 0x48, nHriFontPosition),
                bytes(0x1D, 0x6B, nType, data.length),
                data));
    }

    /* ESC Z v n k dL dH d: version, error correction level, module size, then the data. */
    public void POS_S_SetQRcode(String strCodedata, int nWidthX, int nVersion, int nErrorCorrectionLevel) {
        byte[] data = strCodedata.getBytes(Charset.forName(GBK));
        write(concat(bytes(0x1B, 0x5A, nVersion, nErrorCorrectionLevel, nWidthX, data.length & 0xFF, (data.length >> 8) & 0xFF), data));
    }

    /* US Q 2 size, then for each code: xL xH ecc version dL dH data. */
    public void POS_DoubleQRCode(String QR1Data, int QR1Position, int QR1Ecc, int QR1Version, String QR2Data, int QR2Position, int QR2Ecc, int QR2Version, int ModuleSize) {
        write(concat(bytes(0x1F, 0x51, 2, ModuleSize),
                qrBlock(QR1Data, QR1Position, QR1Ecc, QR1Version),
                qrBlock(QR2Data, QR2Position, QR2Ecc, QR2Version)));
    }

    private static byte[] qrBlock(String text, int position, int ecc, int version) {
        byte[] data = text.getBytes(Charset.forName(GBK));
        return concat(bytes(position & 0xFF, (position >> 8) & 0xFF, ecc, version, data.length & 0xFF, (data.length >> 8) & 0xFF), data);
    }

    /* The picture is scaled to nWidth dots, made black and white and sent as a GS v 0 raster image. */
    public void POS_PrintPicture(Bitmap mBitmap, int nWidth, int nBinaryAlgorithm, int nCompressMethod) {
        if (mBitmap == null) {
            return;
        }
        int width = (nWidth + 7) / 8 * 8;
        int height = Math.max(1, mBitmap.getHeight() * width / mBitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, width, height, true);
        int widthBytes = width / 8;
        byte[] raster = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = scaled.getPixel(x, y);
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) > 127 && gray < 128) {
                    raster[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        write(concat(bytes(0x1D, 0x76, 0x30, 0, widthBytes & 0xFF, (widthBytes >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF), raster));
    }

    public void POS_FeedLine() {
        write(bytes(0x0A));
    }

    /* 0 left, 1 centre, 2 right. */
    public void POS_S_Align(int align) {
        write(bytes(0x1B, 0x61, align));
    }

    public void POS_SetLineHeight(int nHeight) {
        write(bytes(0x1B, 0x33, nHeight));
    }

    public void POS_Reset() {
        write(bytes(0x1B, 0x40));
    }

    public void POS_SetMotionUnit(int nHorizontalMU, int nVerticalMU) {
        write(bytes(0x1D, 0x50, nHorizontalMU, nVerticalMU));
    }

    public void POS_S_SetAreaWidth(int nWidth) {
        write(bytes(0x1D, 0x57, nWidth & 0xFF, (nWidth >> 8) & 0xFF));
    }

    /* Feeds to the cutter, then cuts. */
    public void POS_CutPaper() {
        write(bytes(0x1D, 0x56, 0x42, 0x00));
    }

    /* ESC B n t: n beeps of t x 50 ms. */
    public void POS_Beep(int nBeepCount, int nBeepMillis) {
        write(bytes(0x1B, 0x42, nBeepCount, Math.min(255, nBeepMillis / 50)));
    }

    /* ESC p m t1 t2: a pulse on drawer pin m, on and off for t x 2 ms. */
    public void POS_KickDrawer(int nDrawerIndex, int nPulseTime) {
        int t = Math.min(255, nPulseTime / 2);
        write(bytes(0x1B, 0x70, nDrawerIndex, t, t));
    }

    /* GS ( K fn 50: print speed. */
    public void POS_SetPrintSpeed(int nSpeed) {
        write(bytes(0x1D, 0x28, 0x4B, 0x02, 0x00, 0x32, nSpeed));
    }

    private boolean request(byte[] command, byte[] answer, int timeout, int MaxRetry) {
        for (int i = 0; i <= MaxRetry; i++) {
            write(command);
            if (io.Read(answer, 0, answer.length, timeout) == answer.length) {
                return true;
            }
        }
        return false;
    }

    /* GS r 1: the paper sensor status, into status[0]. */
    public boolean POS_QueryStatus(byte[] status, int timeout, int MaxRetry) {
        return request(bytes(0x1D, 0x72, 0x01), status, timeout, MaxRetry);
    }

    /* DLE EOT type: real-time status (1 printer, 2 off-line, 3 error, 4 paper), into status[0]. */
    public boolean POS_RTQueryStatus(byte[] status, int type, int timeout, int MaxRetry) {
        return request(bytes(0x10, 0x04, type), status, timeout, MaxRetry);
    }

    /* GS ( H fn 48: the printer answers 37 22 and the four ID digits once everything before is printed. */
    public boolean POS_TicketSucceed(int dwSendIndex, int timeout) {
        byte[] id = String.format("%04d", Math.abs(dwSendIndex) % 10000).getBytes(Charset.forName("US-ASCII"));
        byte[] answer = new byte[7];
        if (!request(concat(bytes(0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30), id), answer, timeout, 0)) {
            return false;
        }
        return answer[0] == 0x37 && answer[1] == 0x22 && answer[2] == id[0] && answer[3] == id[1]
                && answer[4] == id[2] && answer[5] == id[3];
    }
}
