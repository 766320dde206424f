package com.zenvetia.ime.freewriter.chinesekeyboard;

// SKELETON: to be written (issue 5)
public class Cangjie extends ChineseBaseKeyBoard {
    protected void setShift() {
    }

    protected void enableAllKeys() {
    }
}
