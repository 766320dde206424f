package com.zenvetia.ime.asw;

// SKELETON: to be written (issue 5)
public class JNISDK_ASW {
    public static void PhraseDisconnect() {}
}
