package com.zenvetia.ime.freewriter;

import android.app.Activity;

// SKELETON: to be written (issue 7)
public class License_register extends Activity {
}
