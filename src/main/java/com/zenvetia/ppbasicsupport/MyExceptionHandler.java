package com.zenvetia.ppbasicsupport;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Uncaught exception handler: writes a crash report file into the app's files folder and hands
 * its path to the listener; with no listener, the exception goes on to the handler that was there
 * before. One made without a listener keeps the listener of the one it replaces, whatever its
 * context, so a keyboard (QKCangjie) or a screen (settings, help, privacy policy) installing its own
 * does not cut the IME off from its report dialog.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "MyExceptionHandler";

    public interface ExceptionCallbackListener {
        void onExceptionCaught(String aReport);
    }

    private final Context mContext;
    private final ExceptionCallbackListener mListener;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public MyExceptionHandler(Context aContext) {
        this(aContext, null);
    }

    public MyExceptionHandler(Context aContext, ExceptionCallbackListener aListener) {
        mContext = aContext;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        mListener = aListener == null && previous instanceof MyExceptionHandler
                ? ((MyExceptionHandler) previous).mListener : aListener;
        // Chained handlers of this class are skipped, so a report is written once.
        while (previous instanceof MyExceptionHandler) {
            previous = ((MyExceptionHandler) previous).mPrevious;
        }
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread aThread, Throwable aThrowable) {
        File report = new File(mContext.getFilesDir(), "crash_" + System.currentTimeMillis() + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(report))) {
            writer.println("Thread: " + aThread.getName());
            aThrowable.printStackTrace(writer);
        } catch (Exception e) {
            PPLog.releaseLog(TAG, "crash report not written", e);
            report = null;
        }
        if (mListener != null && report != null) {
            mListener.onExceptionCaught(report.getAbsolutePath());
        } else if (mPrevious != null) {
            mPrevious.uncaughtException(aThread, aThrowable);
        }
    }
}
