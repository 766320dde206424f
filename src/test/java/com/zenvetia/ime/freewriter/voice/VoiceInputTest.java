/*
 * Robolectric tests for the IME's voice key, each pressed through an ImeHost bound to a text
 * field. With the microphone denied, the press must start PermissionHelper.RequestActivity, and a
 * refusal there must show toasts, store the permission state and finish that activity. With a
 * speech recogniser added to the shadow package manager, the press must start recognition, and the
 * first result sent back through the PendingIntent must be committed once the field is bound
 * again. With no recogniser, a toast says voice is not supported. With voice turned off in
 * settings, the key has no label and does nothing. setUp turns voice on before each test, and
 * bound() empties the started-activity queue, so each test reads only activities started by the
 * key.
 */
package com.zenvetia.ime.freewriter.voice;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.PermissionHelper;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice input from the voice key (-110) of the IME bound to a field. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        InputMethodSettingActivity.setVoiceEnable(mApp, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Binds a new IME and drops the activity it started on its own (the account query). */
    private ImeHost bound() {
        ImeHost host = new ImeHost().bindText();
        // Pops queued activities until none is left, so the next getNextStartedActivity call in a
        // test returns what the voice key started, not what binding started.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drained
        }
        return host;
    }

    private String text(int aId) {
        // The app label is passed as the format argument, so strings with a placeholder match the
        // text the app shows with its name filled in.
        return mApp.getString(aId, mApp.getPackageManager().getApplicationLabel(mApp.getApplicationInfo()));
    }

    @Test
    public void withoutMicrophonePermissionItIsAskedForAndARefusalShowsThePrompt() {
        shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ImeHost host = bound();
        host.type(BaseKeyboard.KEYCODE_VOICE);

        Intent ask = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PermissionHelper.RequestActivity.class.getName(), ask.getComponent().getClassName());
        PermissionHelper.RequestActivity activity = Robolectric.buildActivity(PermissionHelper.RequestActivity.class, ask).setup().get();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        // showedToast matches any toast shown so far, while getTextOfLatestToast matches only the
        // last one, so the prompt must come before the microphone-access text.
        assertTrue(ShadowToast.showedToast(text(R.string.promptWithoutRecordAudioPermission)));
        assertEquals(text(R.string.PermissionRequestContentMicroPhoneAccess), ShadowToast.getTextOfLatestToast());
        assertEquals("Silence", Settings.getPermissionState(mApp, Manifest.permission.RECORD_AUDIO));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecogniserThatAnswersStartsRecognitionAndItsTextIsCommitted() {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recogniser = new ComponentName("org.example.speech", "org.example.speech.Recognise");
        // The activity alone is not enough; the intent filter added next is what lets a query for
        // ACTION_RECOGNIZE_SPEECH find it, and without it the key takes the not-supported path of
        // the third test.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(recogniser);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(recogniser, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        // Answers an ACTION_GET_LANGUAGE_DETAILS broadcast with result extras listing two
        // supported languages.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                Bundle extras = new Bundle();
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("en-US", "zh-TW")));
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));

        ImeHost host = bound();
        host.type(BaseKeyboard.KEYCODE_VOICE);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        assertTrue(InputMethodSettingActivity.getSettingVoiceEnable(mApp));

        // The recogniser answers through the PendingIntent; the text lands when the field is back.
        PendingIntent reply = started.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        try {
            // Sends two results; the field is expected to receive only the first one, "hello".
            reply.send(mApp, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Arrays.asList("hello", "yellow"))));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The text is expected only after idling and binding the field again, not at the moment
        // the reply is sent.
        ImeHost.idle();
        host.bindText();
        assertEquals("hello", host.text());
    }

    @Test
    public void withNoRecogniserNotSupportedShowsAndTheKeyIsOffWhileVoiceIsOff() {
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImeHost host = bound();
        host.type(BaseKeyboard.KEYCODE_VOICE);
        // No activity handles ACTION_RECOGNIZE_SPEECH here, so the press gives the
        // voice_not_supported toast and starts nothing.
        assertEquals(mApp.getString(R.string.voice_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Voice turned off in the input method settings: the key has no label and does nothing.
        InputMethodSettingActivity.setVoiceEnable(mApp, false);
        // Clears the earlier toast, so the later null check sees only toasts caused by pressing
        // the disabled key.
        ShadowToast.reset();
        // Binds again so the keyboard read below reflects the voice setting that was just turned
        // off.
        host.bindText();
        Keyboard.Key key = voiceKey(host);
        assertNull(key.label);
        host.type(BaseKeyboard.KEYCODE_VOICE);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    private static Keyboard.Key voiceKey(ImeHost aHost) {
        // Looks up the key in the keyboard of the view currently shown, matching on the first code
        // of each key.
        Keyboard keyboard = ((ZenvetiaSkbView) aHost.ime.getCurrentKeyboard().getInputView()).getKeyboard();
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] == BaseKeyboard.KEYCODE_VOICE) {
                return key;
            }
        }
        // Fails the test when the current layout has no key with the voice code.
        throw new AssertionError("no voice key");
    }
}
