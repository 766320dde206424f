package com.zenvetia.skb;

// SKELETON: to be written (issue 5)
public class JNISDK_SKB {
    public static void SkbDisconnect() {}
    public static int SkbConnect(byte[] aLibrary, byte[] aAiLibrary) { return 0; }
}
