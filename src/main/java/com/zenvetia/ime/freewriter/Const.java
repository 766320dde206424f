package com.zenvetia.ime.freewriter;

import android.os.Environment;

import java.io.File;

public class Const {
    /** Run-time licence state: true until a purchase or an activation code is verified. */
    public static boolean isLiteVersion = true;

    /** Status bar height in pixels, measured once per process by FreeWriterIme. */
    public static int mStatusBarHeight = 0;

    /** Folder for diagnostic files, with a trailing separator. */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator;

    /** Package name parts that tell the editions apart. */
    public static final String FREEWRITER_PLAY_PACKAGE = "com.zenvetia.ime.freewriter.play";
    public static final String FREEWRITER_CN_PACKAGE = ".cn";
    public static final String FREEWRITER_WORLDPENSCAN_PACKAGE = "worldpenscan";

    /** Edition codes returned by Utility.getApplicationVersionInfo. */
    public static final int FREEWRITER_OFFICIAL = 0;
    public static final int FREEWRITER_PLAY = 1;
    public static final int FREEWRITER_CN = 2;
    public static final int FREEWRITER_WORLDPENSCAN = 3;
}
