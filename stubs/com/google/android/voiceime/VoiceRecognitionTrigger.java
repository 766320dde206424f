package com.google.android.voiceime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

/**
 * Stands in for Google's voice input trigger library (com.google.android.voiceime), which cannot be
 * had. It finds a speech recogniser (an activity for RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
 * through the package manager and starts it in a new task; the recogniser sends its text back
 * through a PendingIntent, and the text is committed when the field's input starts again.
 */
public class VoiceRecognitionTrigger {
    public interface Listener { void onVoiceImeEnabledStatusChange(); }

    private static final String ACTION_RESULT = "com.google.android.voiceime.RESULT";

    private final InputMethodService mService;
    private Listener mListener;
    private boolean mInstalled;
    private String mPendingText;
    private final BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            ArrayList<String> results = aIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                mPendingText = results.get(0);
            }
        }
    };

    public VoiceRecognitionTrigger(InputMethodService aService) {
        mService = aService;
        mInstalled = isInstalled();
    }

    /** aListener hears when a recogniser comes or goes (checked at each onStartInputView). */
    public void register(Listener aListener) {
        mListener = aListener;
        IntentFilter filter = new IntentFilter(ACTION_RESULT);
        if (Build.VERSION.SDK_INT >= 33) {
            mService.registerReceiver(mResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mService.registerReceiver(mResultReceiver, filter);
        }
    }

    public void unregister(Context aContext) {
        if (mListener != null) {
            mListener = null;
            aContext.unregisterReceiver(mResultReceiver);
        }
    }

    public boolean isInstalled() {
        return !mService.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    /** Installed, with the network there for the recogniser. */
    public boolean isEnabled() {
        ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return isInstalled() && info != null && info.isConnected();
    }

    public void startVoiceRecognition() {
        Intent result = new Intent(ACTION_RESULT).setPackage(mService.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, PendingIntent.getBroadcast(mService, 0, result, flags));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mService.startActivity(intent);
    }

    /** Commits text the recogniser sent back, and tells the listener when the recogniser came or went. */
    public void onStartInputView() {
        InputConnection ic = mService.getCurrentInputConnection();
        if (mPendingText != null && ic != null) {
            ic.commitText(mPendingText, 1);
            mPendingText = null;
        }
        boolean installed = isInstalled();
        if (installed != mInstalled) {
            mInstalled = installed;
            if (mListener != null) {
                mListener.onVoiceImeEnabledStatusChange();
            }
        }
    }
}
