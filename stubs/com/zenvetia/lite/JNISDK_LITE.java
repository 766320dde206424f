package com.zenvetia.lite;

// SKELETON: to be written (issue 7)
public class JNISDK_LITE {
    public static int UrlEasyEncodeEx_Bin(byte[] aSrc, int aLength, byte[] aDst, short aProductId) { return 0; }
    public static int ServerEasyDecodeEx_Bin(byte[] aPath, byte[] aData, int aLength, char[] aKey, short aProductId) { return -1; }
    public static int VerifyPaymentFile(byte[] aPath, byte[] aAccount, int aMax) { return -308; }
    public static int VerifyPaymentFile2(byte[] aPath, char[] aAccount, int aMax) { return -308; }
    public static int GeneratePaymentFile(byte[] aPath, byte[] aPackage, byte[] aSku, byte[] aAccount) { return -1; }
}
