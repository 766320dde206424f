package com.google.android.vending.licensing;

/** Stand-in for the Google Play licensing client's policy (LVL cannot be had here): the answers it names. */
public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
