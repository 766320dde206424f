package com.zenvetia.ime.freewriter.chinesekeyboard;

// SKELETON: to be written (issue 5)
public class Zhuyin extends ChineseBaseKeyBoard {
}
