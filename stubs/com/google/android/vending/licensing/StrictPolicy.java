package com.google.android.vending.licensing;

/** Stand-in for the Google Play licensing client's strict policy (LVL cannot be had here). */
public class StrictPolicy implements Policy {
}
