/*
 * Builds the fixed 20-byte command frames: three header bytes, a 16-byte body and a trailing
 * checksum. The body is either the counting bytes 0 to 15, random values, or a 16-byte phrase or
 * password block passed through a native encryption routine from the aes-java library. Every
 * builder fills a 19-byte head, copies it into the frame and sets byte 19 through getCheckSum,
 * while byte2hex and byte2String turn bytes into text.
 */
package com.ixreno.control.util;

import java.security.SecureRandom;

public class BleByteUtil {

    static {
        // Runs on first use of the class; if the library cannot be found, class initialisation
        // fails with UnsatisfiedLinkError and none of the methods can be called.
        System.loadLibrary("aes-java");
    }

    //command phrases
    public static byte[] lock = new byte[]{'M', 'H', '-', 'B', 'T', '-', 'C', 'm', 'd', '-', 'L', 'o', 'c', 'k', '!', '!'};
    /**
     * Each command phrase is exactly 16 bytes, which fills one frame body.
     */
    public static byte[] unlock = new byte[]{'M', 'H', '-', 'B', 'T', '-', 'C', 'm', 'd', '-', 'U', 'n', 'L', 'o', 'c', 'k'};

    //get status
    private static byte[] status = new byte[]{'Z', 'D', '-', 'B', 'T', '-', 'G', 'e', 't', '-', 'I', 'n', 'f', 'o', '0', '1'};
    private static byte[] learning = new byte[]{'M', 'H', '-', 'B', 'T', '-', 'C', 'm', 'd', '-', 'S', 't', 'u', 'd', 'y', '!'};

    //AES encryption & decryption of Package
    public static native byte[] Key1Encryption(byte[] message);

    public static native byte[] Key1Decryption(byte[] message);

    public static native byte[] Key2Encryption(byte[] message);

    public static native byte[] Key4Encryption(byte[] message);

    public static native byte[] Key4Decryption(byte[] message);

    public static native byte[] Key5Encryption(byte[] message);

    public static byte[] getWakeupHostByte() {
        byte[] hostByte = new byte[20];
        // The body is the counting bytes 0 to 15, and the handshake and apply-verify frames use
        // the same body, differing only in the third header byte.
        byte[] headByte = new byte[]{-67, 17, -95, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getRandomByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[19];
        headByte[0] = -67;
        headByte[1] = 17;
        headByte[2] = -94;
        SecureRandom random = new SecureRandom();
        for (int i = 3; i < headByte.length; i++) {
            // Each body byte is a random value from 0 to 15, not a full random byte.
            headByte[i] = (byte) random.nextInt(16);
        }
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    /**
     * Writes each byte as a space followed by two lowercase hex digits, so {0x0A, -1} becomes " 0a
     * ff" with a leading space, and an empty array gives "".
     */
    public static String byte2hex(byte[] buffer) {
        String h = "";
        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF maps negative bytes to 128..255, so the result has two digits
            // instead of an eight-digit negative int.
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }
        return h;

    }

    public static byte[] getLockByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[19];

        headByte[0] = -67;
        headByte[1] = 17;
        headByte[2] = -92;

        // Encryption runs twice here and the copy length comes from the second result. That result
        // must be at most 16 bytes or arraycopy throws, and if it is shorter the remaining body
        // bytes stay zero.
        System.arraycopy(Key2Encryption(lock), 0, headByte, 3, Key2Encryption(lock).length);

        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getUnlockByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[19];

        headByte[0] = -67;
        headByte[1] = 17;
        headByte[2] = -91;
        System.arraycopy(Key2Encryption(unlock), 0, headByte, 3, Key2Encryption(unlock).length);

        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getLearningStatusByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[19];

        headByte[0] = -67;
        headByte[1] = 17;
        headByte[2] = -83;
        System.arraycopy(Key2Encryption(learning), 0, headByte, 3, Key2Encryption(learning).length);

        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getStatusByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[19];

        headByte[0] = -67;
        headByte[1] = 17;
        headByte[2] = -89;
        // Only the status frame uses Key1Encryption; the lock, unlock and learning frames use
        // Key2Encryption.
        System.arraycopy(Key1Encryption(status), 0, headByte, 3, Key1Encryption(status).length);

        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getHandshakeByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[]{-67, 17, -79, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getApplyVerifyByte() {
        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[]{-67, 17, -78, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getVerifyPasswordByte(String password) {
        byte[] passwordBytes = new byte[6];
        // Each character must be one decimal digit and is stored as its value, so "123456" gives
        // 1,2,3,4,5,6. A non-digit throws NumberFormatException, more than six characters overflow
        // the array, and fewer than six leave trailing zeros.
        for (int i = 0; i < password.length(); i++) {
            passwordBytes[i] = Byte.parseByte(password.substring(i, i + 1));
        }
        byte[] plainBytes = new byte[]{118, 114, 102, 112, 119, 100, 45, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        // The password digits go to plaintext offsets 8 to 13, so offsets 14 and 15 stay zero.
        System.arraycopy(passwordBytes, 0, plainBytes, 8, passwordBytes.length);

        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[]{-67, 17, -76, 118, 114, 102, 112, 119, 100, 45, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        // The Key5 ciphertext overwrites the preset bytes after the header, as far as its length
        // reaches.
        System.arraycopy(Key5Encryption(plainBytes), 0, headByte, 3, Key5Encryption(plainBytes).length);
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }

    public static byte[] getChangePasswordByte(String password) {
        byte[] passwordBytes = new byte[6];
        for (int i = 0; i < password.length(); i++) {
            passwordBytes[i] = Byte.parseByte(password.substring(i, i + 1));
        }
        byte[] plainBytes = new byte[]{99, 104, 97, 112, 119, 100, 45, 6, 0, 0, 0, 0, 0, 0, 0, 0};

        System.arraycopy(passwordBytes, 0, plainBytes, 8, passwordBytes.length);

        byte[] hostByte = new byte[20];
        byte[] headByte = new byte[]{-67, 17, -75, 99, 104, 97, 112, 119, 100, 45, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        // Same steps as getVerifyPasswordByte, except for the plaintext prefix and the third
        // header byte.
        System.arraycopy(Key5Encryption(plainBytes), 0, headByte, 3, Key5Encryption(plainBytes).length);
        System.arraycopy(headByte, 0, hostByte, 0, headByte.length);
        hostByte[19] = getCheckSum(headByte);
        return hostByte;
    }


    /**
     * Adds the signed bytes into an int and returns the low eight bits of its bitwise NOT. For
     * example, a sum of 300 (0x12C) gives ~300, which truncates to 0xD3.
     */
    private static byte getCheckSum(byte[] headByte) {
        int checkSum = 0;
        for (byte b : headByte) {
            checkSum += b;
        }
        return (byte) ~checkSum;
    }

    /**
     * Returns the byte as eight binary digits: 5 becomes "05" and then "00000101", and -1 becomes
     * "11111111".
     */
    public static String byte2String(byte b) {
        String temp = Integer.toHexString(b & 0xFF);
        if (temp.length() == 1) {
            temp = "0" + temp;
        }
        return hexString2binaryString(temp);
    }

    private static String hexString2binaryString(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0) {
            return null;
        }
        String bString = "", tmp;
        for (int i = 0; i < hexString.length(); i++) {
            // Prefixing four zeros and keeping the last four characters pads each hex digit to
            // exactly four bits.
            tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }

}
