package com.zenvetia.ime.hwr;

// SKELETON: to be written (issue 6)
public class JNISDK_HWR {
    public static void HWRDisconnect() {}
    public static void SetAppType(short aType) {}
    public static int HWRConnect(byte[] aImage, boolean a1, byte[] aAi, boolean a2, byte[] a3, boolean a4, byte[] a5) { return 0; }
}
