package com.google.android.voiceime;

import android.content.Context;
import android.inputmethodservice.InputMethodService;

// SKELETON: to be written (issue 9)
public class VoiceRecognitionTrigger {
    public interface Listener { void onVoiceImeEnabledStatusChange(); }
    public VoiceRecognitionTrigger(InputMethodService aService) {}
    public void register(Listener aListener) {}
    public void unregister(Context aContext) {}
    public boolean isInstalled() { return false; }
    public boolean isEnabled() { return false; }
    public void startVoiceRecognition() {}
    public void onStartInputView() {}
}
