package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for tests and the start command: creates FreeWriterIme, binds it to a
 * text field as Android does (doStartInput with the field's InputConnection, then the input view
 * shown) and types keys through the current keyboard's view.
 */
public class ImeHost {
    public final FreeWriterIme ime;
    public final EditText field;

    public ImeHost() {
        resetStatics();
        // A device with room for the data files (Robolectric reports none free by default).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        ime = Robolectric.setupService(FreeWriterIme.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(android.os.IBinder.class, new Binder()));
    }

    /** Test-only purchase: the next input start finds the licence bought (see PlayStoreForTests). */
    public ImeHost licensed() {
        com.zenvetia.billing.util.PlayStoreForTests.buyLicense(ime);
        return this;
    }

    /** Presses the keyboard switch key until a keyboard of aClass is current; false if none comes. */
    public boolean use(Class<?> aClass) {
        for (int i = 0; i < 10 && !aClass.isInstance(ime.getCurrentKeyboard()); i++) {
            type(com.zenvetia.ime.freewriter.keyboard.BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        }
        return aClass.isInstance(ime.getCurrentKeyboard());
    }

    /** Binds the IME to the field with the given input type and shows its input view. */
    public ImeHost bind(int aInputType) {
        field.setInputType(aInputType);
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        info.inputType = aInputType;
        ReflectionHelpers.callInstanceMethod(ime, "doStartInput",
                ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        ime.showWindow(true);
        idle();
        return this;
    }

    public ImeHost bindText() {
        return bind(InputType.TYPE_CLASS_TEXT);
    }

    /** Presses keys on the current keyboard, as its view reports them. */
    public ImeHost type(int... aCodes) {
        for (int code : aCodes) {
            // Keys come 300 ms apart, past the IME's 250 ms switch debounce (it reads the wall clock).
            ReflectionHelpers.setField(ime, "mLastSystemTime", 0L);
            KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(
                    ime.getCurrentKeyboard().getInputView(), "getOnKeyboardActionListener");
            listener.onPress(code);
            listener.onKey(code, new int[]{code});
            listener.onRelease(code);
            idle();
        }
        return this;
    }

    public ImeHost type(String aText) {
        return type(aText.codePoints().toArray());
    }

    public String text() {
        return field.getText().toString();
    }

    /** The app keeps state in static fields, which outlive a test in Robolectric's sandbox. */
    public static void resetStatics() {
        Const.isLiteVersion = true;
        ReflectionHelpers.setStaticField(FreeWriterIme.class, "mLastNormalTextFieldKeyboard", 0);
        ReflectionHelpers.setStaticField(FreeWriterIme.class, "mKernelInitialized", false);
        ReflectionHelpers.setStaticField(FreeWriterIme.class, "mUsedKernelCountry", "");
        ReflectionHelpers.setStaticField(com.zenvetia.ime.freewriter.preference.HWSettings.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.zenvetia.ime.freewriter.preference.HWSettings.class, "mRefCount", 0);
        // Settings keeps the preferences it was first given.
        ReflectionHelpers.setStaticField(com.zenvetia.ime.freewriter.preference.Settings.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.zenvetia.ime.freewriter.preference.Settings.class, "mRefCount", 0);
        com.zenvetia.billing.util.PlayStoreForTests.refund();
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }
}
