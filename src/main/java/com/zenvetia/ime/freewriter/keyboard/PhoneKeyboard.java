package com.zenvetia.ime.freewriter.keyboard;

import com.zenvetia.ime.freewriter.R;

/** Digits and the signs of numbers, dates and phone numbers. */
public class PhoneKeyboard extends BaseKeyboard {
    @Override
    protected int getKeyboardLayout() {
        return R.xml.phone;
    }
}
