package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Gathers what a feedback mail attaches: the device and app facts and, where logcat can run, the
 * app's recent log lines; generateLogFile writes them after a preface.
 */
public class LogCollector {
    private static final String TAG = "LogCollector";
    private final Context mContext;
    private final StringBuilder mLog = new StringBuilder();

    public LogCollector(Context aContext) {
        mContext = aContext;
    }

    public void collect() {
        mLog.setLength(0);
        mLog.append("Package: ").append(mContext.getPackageName()).append('\n');
        try {
            mLog.append("Version: ").append(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.releaseLog(TAG, "collect", e);
        }
        mLog.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n\n");
        // An app reads only its own lines; where logcat cannot run, the facts above are all.
        try {
            Process process = new ProcessBuilder("logcat", "-d", "-t", "500").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    mLog.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (Exception e) {
            mLog.append("No log: ").append(e.getMessage()).append('\n');
        }
    }

    /** Writes the preface and the collected text to aPath; true when written. */
    public boolean generateLogFile(String aPreface, String aPath) {
        File file = new File(aPath);
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(aPreface + "\n\n" + mLog);
            return true;
        } catch (Exception e) {
            PPLog.releaseLog(TAG, "generateLogFile " + aPath, e);
            return false;
        }
    }
}
