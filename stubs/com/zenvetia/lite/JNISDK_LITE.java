package com.zenvetia.lite;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the native licence library, which cannot be had here. It keeps the payment record
 * (lite2.dat) and the activation record (active.dat) in the app's data folder, each tied to an
 * account, and does the licence server protocol's encoding: every byte is XORed with the product
 * id and written as two hex digits; the server answers the same way.
 */
public class JNISDK_LITE {
    private static final String PAYMENT_FILE = "lite2.dat";
    private static final String ACTIVATION_FILE = "active.dat";

    public static final int OK = 0;
    public static final int ERR_VERIFY = -203;
    public static final int ERR_FILE = -308;
    public static final int ERR_ACCOUNT = -309;

    /** Encodes aLength bytes of aSrc into aDst; returns the encoded length, or -1 when aDst is short. */
    public static int UrlEasyEncodeEx_Bin(byte[] aSrc, int aLength, byte[] aDst, short aProductId) {
        if (aDst.length < aLength * 2) {
            return -1;
        }
        byte[] hex = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < aLength; i++) {
            int b = (aSrc[i] ^ aProductId) & 0xff;
            aDst[i * 2] = hex[b >> 4];
            aDst[i * 2 + 1] = hex[b & 0x0f];
        }
        return aLength * 2;
    }

    /**
     * Decodes a server answer whose hex digits the caller already turned into aLength bytes: the
     * result code, as decimal text. Codes 1 (registered) and 3 (already active) write the
     * activation record for aKey, the account. Returns the code, or ERR_VERIFY for a malformed answer.
     */
    public static int ServerEasyDecodeEx_Bin(byte[] aPath, byte[] aData, int aLength, char[] aKey, short aProductId) {
        byte[] plain = new byte[aLength];
        for (int i = 0; i < aLength; i++) {
            plain[i] = (byte) (aData[i] ^ aProductId);
        }
        int code;
        try {
            code = Integer.parseInt(new String(plain, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            return ERR_VERIFY;
        }
        if (code == 1 || code == 3) {
            if (write(aPath, ACTIVATION_FILE, code + "\n" + new String(aKey).toUpperCase()) != OK) {
                return ERR_FILE;
            }
        }
        return code;
    }

    /** Checks the payment record against the account: OK, ERR_FILE, ERR_ACCOUNT or ERR_VERIFY. */
    public static int VerifyPaymentFile(byte[] aPath, byte[] aAccount, int aMax) {
        String[] lines = read(aPath, PAYMENT_FILE);
        if (lines == null) {
            return ERR_FILE;
        }
        if (lines.length != 3 || lines[1].isEmpty()) {
            return ERR_VERIFY;
        }
        return lines[2].equalsIgnoreCase(new String(aAccount, StandardCharsets.UTF_8)) ? OK : ERR_ACCOUNT;
    }

    /** Checks the activation record against the account: its code (1 or 3), ERR_FILE or ERR_ACCOUNT. */
    public static int VerifyPaymentFile2(byte[] aPath, char[] aAccount, int aMax) {
        String[] lines = read(aPath, ACTIVATION_FILE);
        if (lines == null || lines.length != 2) {
            return ERR_FILE;
        }
        if (!lines[1].equalsIgnoreCase(new String(aAccount))) {
            return ERR_ACCOUNT;
        }
        return Integer.parseInt(lines[0]);
    }

    /** Writes the payment record of aSku bought for aPackage by aAccount. */
    public static int GeneratePaymentFile(byte[] aPath, byte[] aPackage, byte[] aSku, byte[] aAccount) {
        return write(aPath, PAYMENT_FILE, new String(aPackage, StandardCharsets.UTF_8) + "\n"
                + new String(aSku, StandardCharsets.UTF_8) + "\n"
                + new String(aAccount, StandardCharsets.UTF_8).toUpperCase());
    }

    private static String[] read(byte[] aPath, String aName) {
        File file = new File(new String(aPath, StandardCharsets.UTF_8), aName);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        } catch (Exception e) {
            return null;
        }
    }

    private static int write(byte[] aPath, String aName, String aContent) {
        try (FileOutputStream out = new FileOutputStream(new File(new String(aPath, StandardCharsets.UTF_8), aName))) {
            out.write(aContent.getBytes(StandardCharsets.UTF_8));
            return OK;
        } catch (Exception e) {
            return ERR_FILE;
        }
    }
}
