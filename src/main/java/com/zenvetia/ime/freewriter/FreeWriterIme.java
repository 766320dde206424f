/*
 * Runs an Android input method service that owns a set of keyboard objects (English, grid and
 * fullscreen handwriting, four Chinese keyboards, phone, symbol and emoji) and forwards the
 * framework's lifecycle callbacks to whichever one is current. onCreate builds the keyboard lists,
 * copies core files and connects the native handwriting engine. onStartInputView then checks the
 * license, picks a keyboard from the field's input type or from the last one used, and switches
 * through a fixed finish, initialize and start sequence. Cycling and the switch menu both read
 * mMainKeyboardList together with the skip table that syncKeyboardSwitchIndexList rebuilds.
 * License results arrive as Handler messages that rewrite shared license state and restart the
 * current keyboard, while voice input, permission prompts and a home-key receiver are wired around
 * the dialogs.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.voiceime.VoiceRecognitionTrigger;
import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.chinesekeyboard.Cangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.QKCangjie;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.ime.freewriter.keyboard.PhoneKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements OnRequestPermissionsResultCallback so that permission results arrive in
 * onRequestPermissionsResult, where request codes 100, 102 and 103 are told apart.
 */
public class FreeWriterIme extends InputMethodService implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "FreeWriterIme";
	
	/**
	 * Process-wide flag: set true when record-audio permission is found granted in onCreate, in
	 * startVoiceInput's result receiver or in the code 100 permission result, and set false when
	 * that result is a denial.
	 */
	public static boolean VoicePermission = false;
	/* ********** 鍵盤切換有關的變數 begin ********** */
	private static final int EVENT_IGNORE_MS = 250;
	/**
	 * Time of the last accepted switch request, shared by switchToNextKeyboard,
	 * switchToEmojiKeyboard and switchToSymbolKeyboard; a request under 250 ms after it is
	 * dropped, so taps at 1000 ms and 1200 ms switch only once.
	 */
	private long mLastSystemTime = 0;

	/**
	 * Each keyboard is created once in onCreate and also held in mAllKeyboardList; these
	 * references are compared by identity throughout to tell which keyboard is current or enabled.
	 */
	protected BaseKeyboard mEnglishKeyboard;
	protected BaseKeyboard mGridHandwriteKeyboard;
	protected BaseKeyboard mFullscreenHandwriteKeyboard;
	protected BaseKeyboard mZhuyinKeyboard;
	protected BaseKeyboard mPinyinKeyboard;
	protected BaseKeyboard mCangjieKeyboard;
	protected BaseKeyboard mQKCangjieKeyboard;

	/**
	 * Created and lifecycle-managed like the others but never put in mValidKeyBoardList, so
	 * neither the cycle nor the switch menu can reach them; they are shown only by field-type
	 * selection or the symbol and emoji calls.
	 */
	private BaseKeyboard mPhoneKeyboard;
	private BaseKeyboard mSymbolKeyboard;
	private BaseKeyboard mEmojiKeyboard;
	/**
	 * Remembered when entering the symbol or emoji keyboard so that symbolSwitchBack or
	 * emojiSwitchBack can return to it.
	 */
	private BaseKeyboard mLastKeyboardBeforeSymbol;
	private BaseKeyboard mLastKeyboardBeforeEmoji;
	/**
	 * Receives every forwarded lifecycle call; it stays null when onCreate finds too little
	 * storage and becomes null again in onDestroy, which is why each forwarder checks it first.
	 */
	protected BaseKeyboard mCurrentKeyboard;

	/**
	 * Static settings instance, taken from the default shared preferences in onCreate and released
	 * in onDestroy.
	 */
	public static Settings mSettings;

	/**
	 * Codes kept in mLastNormalTextFieldKeyboard; setLastNormalTextFieldKeyboard and
	 * getLastNormalTextFieldKeyboard convert between these codes and keyboard objects, with 0
	 * meaning nothing recorded yet.
	 */
	private static final int LAST_KEYBOARD_ENG = 1;
	private static final int LAST_KEYBOARD_HW_GRID = 2;
	private static final int LAST_KEYBOARD_HW_FULL = 3;
	private static final int LAST_KEYBOARD_ZY = 4;
	private static final int LAST_KEYBOARD_PY = 5;
	private static final int LAST_KEYBOARD_CAN = 6;
	private static final int LAST_KEYBOARD_QK = 7;
	/**
	 * Static, so the remembered keyboard outlives a single service instance within the same
	 * process; onStartInputView reads it for plain text fields.
	 */
	private static int mLastNormalTextFieldKeyboard = 0;	// 上一次使用在一般的文字輸入區域的鍵盤

	/**
	 * Loaded from Settings in onCreate and toggled by switchHandwriteFullscreen; on Android M and
	 * later it only takes effect together with overlay permission.
	 */
	private boolean mUseFullscreenHandwrite = false;
	/**
	 * mIsOrientationChange is set by onConfigurationChanged and makes onStartInputView keep the
	 * current keyboard; it is cleared only when a field with a different inputType starts, which
	 * mLastFieldInputType tracks.
	 */
	private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
	private int mLastFieldInputType = 0;
	private boolean mIsOrientationChange = false;

	/**
	 * A single Toast reused for every message through setText, so a newer message replaces the one
	 * showing.
	 */
	private Toast mToast;
	private VoiceRecognitionTrigger mVoiceRecognitionTrigger;

	// 所有基本keyboard
	private List<BaseKeyboard> mAllKeyboardList = null;
	// 要出現在選單上面的所有keyboard
	private List<BaseKeyboard> mMainKeyboardList = null;
	/**
	 * Keyboards eligible for the menu and cycle, in the order English, grid handwriting, Zhuyin,
	 * Pinyin, Cangjie, QKCangjie; mMainKeyboardList is copied from it, without the four Chinese
	 * keyboards in a Japan environment.
	 */
	private List<BaseKeyboard> mValidKeyBoardList = null;
	// listItemIndex map to mMainKeyboardList
	private int[] mKeyboardSwitchIndexList = null;

	/**
	 * Created lazily by checkValid and reused, so a pending delayed check can be cancelled and
	 * reposted on the same object.
	 */
	private ValidTimer mValidTimer = null;
	/**
	 * Static time of the last license check; checkValid treats 0 as never checked and always runs
	 * the full check then.
	 */
	private static long mLastCheckTime;

	/**
	 * Main-thread handler for the delayed permission prompt and the deferred switch to English;
	 * onDestroy removes all its pending callbacks and messages.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The switch dialog is rebuilt on each showSwitchKeyboardMenu call; the permission dialog is
	 * rebuilt by createPermissionSilencePromptDialog whenever it is not showing.
	 */
	private AlertDialog mKeyboardSwitchDialog;
	private AlertDialog mPermissionSilenceDialog;
	private AlertDialog mRequestRecordAudioPermissionDialog;

	/**
	 * Parallel to the switch dialog's items: entry i holds the mMainKeyboardList index for item i,
	 * and the trailing input-method item has no entry, so a click on it falls through to the
	 * system picker. Static and cleared on every rebuild.
	 */
	private static final ArrayList<Integer> itemIndexList = new ArrayList<Integer>(); // 紀錄 每一個option item 對應 mMainKeyboardList 的index

	/**
	 * True when Utility reports files need replacing or the core files are missing; it decides
	 * whether onCreate removes core files and whether updateVoiceImeStatus changes the voice
	 * setting.
	 */
	private boolean mIsNewVersionFirstRun;

	/**
	 * Crash file cleared through Utility once the request with code 102 is granted, then reset to
	 * null.
	 */
	private String mWaitRemoveCrashFile = null;

	// 例外攔截的處理程序
	private MyExceptionHandler.ExceptionCallbackListener mExceptionCallbackHandler =
			new MyExceptionHandler.ExceptionCallbackListener() {
		@Override
		public void onExceptionCaught(String aReport) {
			// Called with the crash report text from the default uncaught-exception handler
			// installed in onCreate, and shows it in a crash report dialog from this service.
			Utility.showCrashReportDialog(FreeWriterIme.this, aReport, true);
			PPLog.debugLog(TAG, "例外攔截的程序已經返回");
		}
	};	

	/**
	 * Receives license outcomes for checks that checkValid hands this handler; each known code
	 * rewrites BillingModel, Const and Settings license state, and codes not listed fall through
	 * without effect.
	 */
	private Handler checkValidHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {

                // Code 101 drops to the free license: lite flag on and active license mode 0, with
                // the current keyboard left as it is.
                case 101:
                    PPLog.debugLog(TAG, "MSG_HAS_NO_PURCASED_DICT FreeWriterIme.license / Activation code : failed. ==> Lite version");
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
                    Const.isLiteVersion = true;

                    Settings.setActiveLicenseMode(FreeWriterIme.this, 0);
                    break;

                // Code 28 is only logged and changes no state.
                case 28:
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
                    break;

                case 106:
                    PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");

                    // Code 106 records a full license with active mode 1, clears the evaluation
                    // count and stores the e-mail and activation code from the message bundle,
                    // each only when present and non-empty.
                    Settings.setEvaluationCount(FreeWriterIme.this, 0);
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 1);
                    Const.isLiteVersion = false;

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String activeCode = bundle.getString("ActiveCode");
                        String eMail = bundle.getString("EMail");
                        if(eMail != null && !eMail.isEmpty()){
                            Settings.setAccount(FreeWriterIme.this, eMail);
                        }
                        if(activeCode!=null && !activeCode.isEmpty()) {
                            Settings.setProductSNCode(FreeWriterIme.this, activeCode);
                        }
                    }

                    // Restarts the current keyboard through the same finish, initialize and start
                    // sequence switchToKeyboard uses, with the saved EditorInfo, so the keyboard
                    // is rebuilt under the new license state.
                    if(mCurrentKeyboard != null){
                        mCurrentKeyboard.onFinishInputView(true);
                        mCurrentKeyboard.onFinishInput();

                        mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
                        mCurrentKeyboard.onInitializeInterface();
                        mCurrentKeyboard.onCreateInputView();

                        mCurrentKeyboard.onStartInput(mEditorInfo, mRestarting);
                        mCurrentKeyboard.onStartInputView(mEditorInfo, mRestarting);
                    }
                    break;

                case 103:
                    PPLog.debugLog(TAG, "FreeWriterIme.license check : purchased.");

                    //获取设备里的所有账号
                    String eMail = null;
                    // The account is stored only when GET_ACCOUNTS is already held; otherwise
                    // CheckGetAccountPermission starts a request and returns false, and the first
                    // Google account, upper-cased, is not read.
                    if(CheckGetAccountPermission()) {
                        Account[] eMailAccounts = AccountManager.get(FreeWriterIme.this).getAccountsByType("com.google");
                        if (eMailAccounts != null && eMailAccounts.length > 0) {
                            PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                            eMail = eMailAccounts[0].name.toUpperCase();
                            Settings.setAccount(FreeWriterIme.this, eMail);
                        }
                    }

                    // Code 103 records a full license with active mode 4 and clears the evaluation
                    // count, then restarts the current keyboard the same way as code 106.
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setEvaluationCount(FreeWriterIme.this, 0);
                    Settings.setActiveLicenseMode(FreeWriterIme.this, 4);
                    Const.isLiteVersion = false;

                    if(mCurrentKeyboard != null){
                        mCurrentKeyboard.onFinishInputView(true);
                        mCurrentKeyboard.onFinishInput();

                        mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
                        mCurrentKeyboard.onInitializeInterface();
                        mCurrentKeyboard.onCreateInputView();

                        mCurrentKeyboard.onStartInput(mEditorInfo, mRestarting);
                        mCurrentKeyboard.onStartInputView(mEditorInfo, mRestarting);
                    }
                    break;

            }
		}
	};

	/**
	 * A Handler that posts itself as the Runnable, so checkValid can remove any pending run with
	 * removeCallbacks before posting again, leaving at most one check queued.
	 */
	class ValidTimer extends Handler implements Runnable {
		@Override
		public void run() {
			//检查获取账号权限
			CheckGetAccountPermission();

			// With no handler passed only the boolean result matters: when it is false the input
			// view is asked to hide after 500 ms, scheduled on a java.util.Timer thread.
			if(!ValidChecker.isValid(FreeWriterIme.this, null)) {
			     new java.util.Timer().schedule(
					new java.util.TimerTask() {
					     @Override
                         public void run() {
                             requestHideSelf(0);
							}
						},
				500 );
			}
		}
	};
	
	/* ########## 鍵盤切換有關的變數 end ########## */
	
	public void onConfigurationChanged(Configuration aNewConfig) {
		// Records the new orientation and flags the change before forwarding, so the next
		// onStartInputView reuses the current keyboard rather than choosing again by field type.
		PPLog.releaseLog(TAG, "onConfigurationChanged");
		mLastOrientation = aNewConfig.orientation;
		mIsOrientationChange = true;
		if( mCurrentKeyboard != null ){
			mCurrentKeyboard.onConfigurationChanged(aNewConfig);
		}
		super.onConfigurationChanged(aNewConfig);
	}
	
	@Override
	public void onFinishInputView(boolean aFinishingInput) {
		PPLog.releaseLog(TAG, "onFinishInputView");
		if( mCurrentKeyboard != null ){
			// The keyboard finishes its view before the framework does; onFinishInput below keeps
			// the same keyboard-first order.
			mCurrentKeyboard.onFinishInputView(aFinishingInput);
		}
		super.onFinishInputView(aFinishingInput);
	}
	
	@Override
	public void onFinishInput() {
		PPLog.releaseLog(TAG, "onFinishInput");
		if( mCurrentKeyboard != null ){
			mCurrentKeyboard.onFinishInput();
		}
		super.onFinishInput();
	}

	@Override
	public void onCreate() {
		// Installed first so exceptions thrown during the setup below already reach the crash
		// report callback.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, mExceptionCallbackHandler));
		PPLog.releaseLog(TAG, "onCreate");
		// The shared toast starts with the missing-core-files message; later uses replace the text
		// before showing.
		mToast = Toast.makeText(FreeWriterIme.this, getResources().getString(R.string.ime_error_miss_corefiles), Toast.LENGTH_LONG);

		//检查获取账号权限
		Account[] eMailAccounts = AccountManager.get(FreeWriterIme.this).getAccountsByType("com.google");
		// With no Google account on Android M and later, queryGoogleAccountActivity is started;
		// FLAG_ACTIVITY_NEW_TASK is required because a service has no task of its own. The inner
		// test repeats the outer one.
		if(eMailAccounts == null || eMailAccounts.length==0) {
			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
			    if (eMailAccounts == null || eMailAccounts.length==0) {
					Intent intent = new Intent(this, queryGoogleAccountActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}

		mSettings = Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));

		PPLog.debugLog(TAG, "onCreate isLiteVersion=" + Const.isLiteVersion);

		mUseFullscreenHandwrite = Settings.getUseFullScreen(FreeWriterIme.this);

		// Any lists from an earlier onCreate are emptied and then replaced by new ones, so the
		// keyboard set is always rebuilt from scratch.
		if( mAllKeyboardList != null ){
			mAllKeyboardList.clear();
		}
		if( mMainKeyboardList != null ){
			mMainKeyboardList.clear();
		}
		if( mValidKeyBoardList != null ){
			mValidKeyBoardList.clear();
		}
		mAllKeyboardList = new ArrayList<BaseKeyboard>();
		mMainKeyboardList = new ArrayList<BaseKeyboard>();
		mValidKeyBoardList = new ArrayList<BaseKeyboard>();
		// Insertion order here fixes list order, and syncKeyboardSwitchIndexList assumes English
		// first, then grid handwriting, then Zhuyin, Pinyin, Cangjie and QKCangjie.
		mEnglishKeyboard = new EnglishKeyboard();
		mAllKeyboardList.add(mEnglishKeyboard);
		// Enable by default
		mValidKeyBoardList.add(mEnglishKeyboard);

		mGridHandwriteKeyboard = new GridHandwriteKeyboard();
		mAllKeyboardList.add(mGridHandwriteKeyboard);
		// Enable by default
		mValidKeyBoardList.add(mGridHandwriteKeyboard);

		// Left out of mValidKeyBoardList; the menu and cycle treat it as the alternate form of the
		// grid keyboard, reached through switchToKeyboard when fullscreen is preferred.
		mFullscreenHandwriteKeyboard = new FullscreenHandwriteKeyboard();
		mAllKeyboardList.add(mFullscreenHandwriteKeyboard);
		// disable by default, select by user
		
		mZhuyinKeyboard = new Zhuyin();
		mAllKeyboardList.add(mZhuyinKeyboard);
		mValidKeyBoardList.add(mZhuyinKeyboard);

		mPinyinKeyboard = new Pinyin();
		mAllKeyboardList.add(mPinyinKeyboard);
		mValidKeyBoardList.add(mPinyinKeyboard);

		mCangjieKeyboard = new Cangjie();
		mAllKeyboardList.add(mCangjieKeyboard);
		mValidKeyBoardList.add(mCangjieKeyboard);

		mQKCangjieKeyboard = new QKCangjie();
		mAllKeyboardList.add(mQKCangjieKeyboard);
		mValidKeyBoardList.add(mQKCangjieKeyboard);

		mPhoneKeyboard = new PhoneKeyboard();
		mAllKeyboardList.add(mPhoneKeyboard);
		
		mSymbolKeyboard = new SymbolKeyboard();
		mAllKeyboardList.add(mSymbolKeyboard);
		
		mEmojiKeyboard = new EmojiKeyboard();
		mAllKeyboardList.add(mEmojiKeyboard);
		
		// 要出現在切換選單的keyboard
		mMainKeyboardList.clear();
		// Starts the main list as a copy of the valid list, six entries outside a Japan
		// environment.
		for( int index = 0; index < mValidKeyBoardList.size(); index ++ ){
			mMainKeyboardList.add(mValidKeyBoardList.get(index));
		}

		// In a Japan environment only English and grid handwriting remain, so the switch table
		// below has two slots instead of six.
		if(Utility.isJapanEnv(FreeWriterIme.this))
		{
			mMainKeyboardList.remove(mZhuyinKeyboard);
			mMainKeyboardList.remove(mPinyinKeyboard);
			mMainKeyboardList.remove(mCangjieKeyboard);
			mMainKeyboardList.remove(mQKCangjieKeyboard);
		}
		// One slot per main-list entry; syncKeyboardSwitchIndexList fills each with an order
		// number or -1.
		mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];

		// Either a new version or missing core files forces the old core files to be removed and
		// fresh ones copied below.
		mIsNewVersionFirstRun = Utility.needReplaceFiles(FreeWriterIme.this);
		PPLog.debugLog(TAG, "is it a New Version installed ? " + mIsNewVersionFirstRun);
		boolean isCoreFilesExist = Manager.isCoreFilesExist(FreeWriterIme.this);
		PPLog.debugLog(TAG, "is CoreFiles Exists ? " + isCoreFilesExist);
		if(!isCoreFilesExist) {
			mIsNewVersionFirstRun = true;
		}

		if(mIsNewVersionFirstRun) {
			Manager.removeCoreFiles(FreeWriterIme.this);
		}
		Utility.setCopyToEnable(mIsNewVersionFirstRun);

		// Every keyboard, including phone, symbol and emoji, receives the service and its onCreate
		// before any is shown.
		for (BaseKeyboard keyboard : mAllKeyboardList) {
			keyboard.setInputMethodService(FreeWriterIme.this);
			keyboard.onCreate();
		}

		// Files are copied and the engine connected only when available internal storage (logged
		// in MB) exceeds the required size; otherwise an error toast shows, the view is hidden
		// after 500 ms and mCurrentKeyboard stays null.
		long reqStorageSize = Manager.getRequiredStorageSize(FreeWriterIme.this);
		long avgStorageSize = Manager.getInternalStorageSize();
		PPLog.debugLog(TAG, "Required internal storage size = " + reqStorageSize + " MB");
		PPLog.debugLog(TAG, "Available internal storage size = " + avgStorageSize + " MB");
		if(avgStorageSize > reqStorageSize) {
			Manager.copyCoreFileForHWR(FreeWriterIme.this);
			Utility.setCopyToEnable(false);

			// With the flag set, UpdateHwKernelConnection connects only when the locale country
			// differs from the one it last connected for.
			mKernelInitialized = true;
			UpdateHwKernelConnection();

			// for Voice Input
			boolean AppIsWorldpenscan = getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE);

			boolean isVoiceInputEnabled = false;
			if (AppIsWorldpenscan) {
				isVoiceInputEnabled = NewInputMethodSettingActivity.getSettingVoiceEnable(FreeWriterIme.this) && Manager.Settings_Voice_Enable;
			} else {
				isVoiceInputEnabled = InputMethodSettingActivity.getSettingVoiceEnable(FreeWriterIme.this) && Manager.Settings_Voice_Enable;
			}

			// Below API 23 there are no runtime permissions, so record-audio counts as granted and
			// only the setting decides.
			if (isVoiceInputEnabled && (Build.VERSION.SDK_INT < 23 ||
					ContextCompat.checkSelfPermission(FreeWriterIme.this, Manifest.permission.RECORD_AUDIO)
							== PackageManager.PERMISSION_GRANTED)) {
				VoicePermission = true;
				// Registered once per service instance; the listener refreshes the voice setting
				// when the voice trigger reports a status change.
				if(mVoiceRecognitionTrigger == null) {
					mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);
					mVoiceRecognitionTrigger.register( new VoiceRecognitionTrigger.Listener( ) {

						@Override
						public void onVoiceImeEnabledStatusChange( ) {
							PPLog.releaseLog(TAG, "語音輸入觸發已經註冊");
							updateVoiceImeStatus( );
						}
					});
				}
			}

			// English is first in the main list in every environment, so it is the starting
			// keyboard before the skip table is synced.
			mCurrentKeyboard = mMainKeyboardList.get(0);
			syncKeyboardSwitchIndexList();
			
			super.onCreate();
		} else {
			super.onCreate();
			Toast.makeText(FreeWriterIme.this, getResources().getString(R.string.ime_error_miss_corefiles), Toast.LENGTH_LONG).show();
			
			new java.util.Timer().schedule(
				new java.util.TimerTask() {
					@Override
					public void run() {
						requestHideSelf(0);
					}
				},
			500 );
		}
		
	}
	
	@Override
	public View onCreateInputView() {
		PPLog.releaseLog(TAG, "onCreateInputView");
		if( mCurrentKeyboard != null ){
			mCurrentKeyboard.onCreateInputView();
		}
		return null;
	}
	
	@Override
	public void onInitializeInterface() {
		PPLog.releaseLog(TAG, "onInitializeInterface");
		if( mCurrentKeyboard != null ){
			// Lets the current keyboard initialize before the framework's own initialization.
			mCurrentKeyboard.onInitializeInterface();
		}
		super.onInitializeInterface();
	}

	@Override
	public void onUpdateSelection(int aOldSelStart, int aOldSelEnd, int newSelStart, int newSelEnd,
		int aCandidatesStart, int aCandidatesEnd) {
		PPLog.releaseLog(TAG, "onUpdateSelection");
		// The framework sees the update first, then the keyboard; a selection collapsed at
		// position 0 additionally resets the keyboard's composing text.
		super.onUpdateSelection(aOldSelStart, aOldSelEnd, newSelStart, newSelEnd,
				aCandidatesStart, aCandidatesEnd);
		if( mCurrentKeyboard != null ){
			mCurrentKeyboard.onUpdateSelection(aOldSelStart, aOldSelEnd,
					newSelStart, newSelEnd,
					aCandidatesStart, aCandidatesEnd);
		}
		if(newSelStart == 0 && newSelEnd == 0 && mCurrentKeyboard != null){
			mCurrentKeyboard.resetComposingText();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PPLog.releaseLog(TAG, "onKeyDown");
		if( mCurrentKeyboard != null ){
			// The keyboard's own return value is ignored; the framework's handling alone decides
			// whether the key was consumed.
			mCurrentKeyboard.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Static so the engine connection state and its locale country survive across instances;
	 * onDestroy clears only the flag.
	 */
	private static boolean mKernelInitialized = false;
	private static String mUsedKernelCountry = "";
	/**
	 * Rebuilds the main keyboard list and reconnects the native handwriting engine for the current
	 * locale, returning 0 on every path.
	 */
	public int UpdateHwKernelConnection() {
		PPLog.releaseLog(TAG, "UpdateHwKernelConnection");
		String localeCountry = getResources().getConfiguration().locale.getCountry();
		PPLog.debugLog(TAG, "UpdateHwKernelConnection localeCountry = " + localeCountry);

		int settingUsedKernel = HWSettings.getHwKernel(FreeWriterIme.this);
		PPLog.debugLog(TAG, "mUsedKernelCountry = " + mUsedKernelCountry);
		PPLog.debugLog(TAG, "settingUsedKernel = " + settingUsedKernel);
		// Skips all work while connected for the same locale country: after connecting for TW,
		// another call with TW returns at once, while a change to another country disconnects and
		// reconnects.
		if(mKernelInitialized && mUsedKernelCountry.equals(localeCountry))
		{
			return 0;
		}

		JNISDK_HWR.HWRDisconnect();
		mUsedKernelCountry = localeCountry;

		PPLog.debugLog(TAG, "mMainKeyboardList = " + mMainKeyboardList);
		// Null after onDestroy; the engine has already been disconnected by then and stays so.
		if (mMainKeyboardList == null)
			return 0;
		// Rebuilt the same way as in onCreate, so a locale change into or out of a Japan
		// environment adds or removes the Chinese keyboards.
		mMainKeyboardList.clear();
		
		for( int index = 0; index < mValidKeyBoardList.size(); index ++ ){
			mMainKeyboardList.add(mValidKeyBoardList.get(index));
		}

		if(Utility.isJapanEnv(FreeWriterIme.this))
		{
			mMainKeyboardList.remove(mZhuyinKeyboard);
			mMainKeyboardList.remove(mPinyinKeyboard);
			mMainKeyboardList.remove(mCangjieKeyboard);
			mMainKeyboardList.remove(mQKCangjieKeyboard);
		}

		if(mMainKeyboardList.size() > 0)
			mKeyboardSwitchIndexList = new int[mMainKeyboardList.size()];

		// If the current keyboard was removed, for example Zhuyin after a change to a Japan
		// environment, English at index 0 becomes current.
		if( mMainKeyboardList.size() > 0 && !mMainKeyboardList.contains(mCurrentKeyboard) ){
			mCurrentKeyboard = mMainKeyboardList.get(0);
		}
		syncKeyboardSwitchIndexList();

		String sAiDataFn;
		String sAiImageFn;

		PPLog.debugLog(TAG, "isJapanEnv(this)=" + Utility.isJapanEnv(FreeWriterIme.this));
		// Picks the engine's data and image files by environment: the JIS pair in a Japan
		// environment, otherwise the default pair.
		if(Utility.isJapanEnv(FreeWriterIme.this))
		{
			sAiDataFn = "ai_jis.dat";
			sAiImageFn = "ppenjis.bin";
		}
		else
		{
			sAiDataFn = "ai.dat";
			sAiImageFn = "ppenbig.bin";
		}
		// Absolute paths under the app's data directory, passed to native code as bytes in the
		// platform default charset.
		String sAiDatFileName = getApplicationInfo().dataDir + "/" + sAiDataFn;
		String sAiImgFileName = getApplicationInfo().dataDir + "/" + sAiImageFn;
		byte []pathAi = sAiDatFileName.getBytes();
		byte []pathAiImage = sAiImgFileName.getBytes();

		if(getPackageName().toLowerCase().contains("worldpenscan"))
			JNISDK_HWR.SetAppType((short) 2);
		else
			JNISDK_HWR.SetAppType((short) 1);

		// A nonzero result triggers one disconnect and retry with the same arguments; the second
		// result is only logged.
		int returnCode = JNISDK_HWR.HWRConnect(pathAiImage,
				true, pathAi,
				false,
				null,
				false,
				null);
		PPLog.debugLog(TAG, "onCreate HWRConnect Return " + returnCode);
		if(returnCode != 0) {
			JNISDK_HWR.HWRDisconnect();
			returnCode = JNISDK_HWR.HWRConnect(pathAiImage,
					true, pathAi,
					false,
					null,
					false,
					null);
			PPLog.debugLog(TAG, "onCreate HWRConnect-2 Return " + returnCode);
		}

		return 0;
	}
	
	/**
	 * Last field info and restart flag from onStartInputView, reused by every switch and by the
	 * license handler when restarting keyboards.
	 */
	public EditorInfo mEditorInfo;
	private boolean mRestarting;
	@Override
	public void onStartInput(EditorInfo aAttribute, boolean aIsRestarting) {
		PPLog.releaseLog(TAG, "onStartInput aIsRestarting=" + aIsRestarting);
		PPLog.debugLog(TAG, "EditorInfo : aAttribute = " + aAttribute);
		// Checked before the keyboard starts, so a locale change since the previous field takes
		// effect for this one.
		UpdateHwKernelConnection();

		if( mCurrentKeyboard != null ){
			mCurrentKeyboard.onStartInput(aAttribute, aIsRestarting);
		}
		super.onStartInput(aAttribute, aIsRestarting);
	}
	
	@Override
	public void onStartInputView(EditorInfo aAttribute, boolean aIsRestarting) {
		
		PPLog.releaseLog(TAG, "onStartInputView aIsRestarting=" + aIsRestarting);
		
		// Measured once per process: the top of the visible window frame, or, when that is 0, the
		// system status_bar_height dimension; later calls skip this while the value is nonzero.
		if( Const.mStatusBarHeight == 0 ){
			Rect rect = new Rect();
			Window window = getWindow().getWindow();
			View view = window.getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			Const.mStatusBarHeight = rect.top;
			
			if( Const.mStatusBarHeight == 0 ){
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					int height = getResources().getDimensionPixelSize(resourceId);
					Const.mStatusBarHeight = height;
				}
			}
		}

		mEditorInfo = aAttribute;
		mRestarting = aIsRestarting;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			android.provider.Settings.canDrawOverlays(this);
		}

		// When the license check fails nothing below runs: no keyboard switch, no voice start and
		// no super call.
		if( !checkValid(checkValidHandler))
			return;
		
		syncKeyboardSwitchIndexList();
		if( mVoiceRecognitionTrigger != null ) {
			PPLog.debugLog(TAG, "voice input starting");
			mVoiceRecognitionTrigger.onStartInputView();
		}

		// A new field type cancels any pending orientation reuse, so a different kind of field
		// gets a keyboard chosen by type.
		if( mLastFieldInputType != aAttribute.inputType ){
			mIsOrientationChange = false;
			mLastFieldInputType = aAttribute.inputType;
		}
		
		mEditorInfo = aAttribute;
		mRestarting = aIsRestarting;
		
		// After a rotation the current keyboard is restarted as is, unless its setting is now off,
		// in which case the cycle picks the next enabled one.
		if( mIsOrientationChange ){
			PPLog.debugLog(TAG, "change orientation switch to same keyboard");
			mLastOrientation = getResources().getConfiguration().orientation;
			if(!isEnableKeyboard(mCurrentKeyboard)){
				PPLog.debugLog(TAG, "Keyboard is disable");
				switchToNextKeyboard();
			} else {
				switchToKeyboard(mCurrentKeyboard, mEditorInfo, mRestarting);
			}
		} else {
			BaseKeyboard targetKeyboard = null;
			
			PPLog.debugLog(TAG, "need to check field type");

			// Mail and URL modes are turned off first so a previous e-mail or URL field does not
			// leave them on for this one.
			if (mEnglishKeyboard != null){
				((EnglishKeyboard) mEnglishKeyboard).enableMailMode(false);
				((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(false);
			}

			// The input type is split into class and variation; an e-mail field (class TEXT,
			// variation EMAIL_ADDRESS) thus picks English with mail mode on.
			int variation = EditorInfo.TYPE_MASK_VARIATION & mEditorInfo.inputType;
			PPLog.debugLog(TAG, "current variation=" + variation);

			switch (EditorInfo.TYPE_MASK_CLASS & mEditorInfo.inputType) {
                case EditorInfo.TYPE_NULL:
                    PPLog.debugLog(TAG, "沒有屬性的輸入, 使用 英文鍵盤. 變形設置為 : " + variation);
                    targetKeyboard = mEnglishKeyboard;
                    break;

                case EditorInfo.TYPE_CLASS_TEXT:
                    PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_TEXT");
                    switch (variation) {
                        case EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        case EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
							PPLog.debugLog(TAG, "     郵件地址");
							targetKeyboard = mEnglishKeyboard;
							((EnglishKeyboard) mEnglishKeyboard).enableMailMode(true);
							break;
                        case EditorInfo.TYPE_TEXT_VARIATION_URI:
							PPLog.debugLog(TAG, "     網址");
							((EnglishKeyboard) mEnglishKeyboard).enableUrlMode(true);
							targetKeyboard = mEnglishKeyboard;
							break;
                        case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
                        case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        case EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD:
							PPLog.debugLog(TAG, "     密碼或者可見密碼");
							targetKeyboard = mEnglishKeyboard;
							break;
                        default:
                            // No keyboard recorded yet: handwriting if enabled, fullscreen only
                            // when preferred and overlays are allowed, otherwise the grid; with
                            // handwriting off, English.
                            if (mLastNormalTextFieldKeyboard == 0) {
								// 第一次使用某個 normal text field
								PPLog.debugLog(TAG, "     預設鍵盤, 通常應該是手寫");
								if( HWSettings.mEnableHandWriteIM ){
									boolean hasAuthorization = true;
									
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										hasAuthorization = android.provider.Settings.canDrawOverlays(this);
									}
									
									if(mUseFullscreenHandwrite && hasAuthorization) {
										targetKeyboard = mFullscreenHandwriteKeyboard;
									} else {
										targetKeyboard = mGridHandwriteKeyboard;
									}
									
								} else {
									targetKeyboard = mEnglishKeyboard;
								}
	                                	
							} else {
								PPLog.debugLog(TAG, "     使用前一次的鍵盤, 如果已經關閉, 切換到下一個沒有被關閉的鍵盤.");
								// When the remembered keyboard is disabled, the cycle switches
								// instead and targetKeyboard stays null, so the switch below is
								// skipped.
								if( isEnableKeyboard(getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard)) ){
									targetKeyboard = getLastNormalTextFieldKeyboard(mLastNormalTextFieldKeyboard);
								} else {
									PPLog.debugLog(TAG, "Keyboard is disable");
									switchToNextKeyboard();
								}
							}
					}
					break;
                
                case EditorInfo.TYPE_CLASS_NUMBER:
					PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_NUMBER");
				// fall into EditorInfo.TYPE_CLASS_DATETIME
                case EditorInfo.TYPE_CLASS_DATETIME:
					PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_DATETIME");
				// fall into EditorInfo.TYPE_CLASS_PHONE
				case EditorInfo.TYPE_CLASS_PHONE:
					PPLog.debugLog(TAG, "case EditorInfo.TYPE_CLASS_PHONE");
					// Numbers, dates and phone numbers use the phone keyboard.
					targetKeyboard = mPhoneKeyboard;
					break;
				// An unknown class leaves targetKeyboard null, so the current keyboard stays
				// without being restarted.
				default:
					PPLog.debugLog(TAG, "未知屬性的輸入, 預設為 之前使用的鍵盤. aEditorInfo.inputType 為 : "
						+ mEditorInfo.inputType);
				}
			
			if( targetKeyboard != null ){
				// 檢查目標鍵盤是否為 全螢幕手寫, 若不能使用全螢幕手寫則改用九宮格鍵盤
				if(targetKeyboard == mFullscreenHandwriteKeyboard) {
					boolean hasAuthorization = true;
	
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						hasAuthorization = android.provider.Settings.canDrawOverlays(this);
					}
					
					if(mUseFullscreenHandwrite && hasAuthorization) {
						targetKeyboard = mFullscreenHandwriteKeyboard;
					} else {
						targetKeyboard = mGridHandwriteKeyboard;
					}
				}
				switchToKeyboard(targetKeyboard, mEditorInfo, mRestarting);
			}
		}

		super.onStartInputView(aAttribute, aIsRestarting);
		
		// A switch menu left over from the previous field is cancelled, which also unregisters the
		// home receiver through its cancel listener.
		if( mKeyboardSwitchDialog != null ){
			mKeyboardSwitchDialog.cancel();
		}

		/* 檢查取得聯絡人的權限, 如果失敗, 顯示相關權限對話方塊 */
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M && !CheckGetAccountPermission()) {
			String state = Settings.getPermissionState(FreeWriterIme.this, Manifest.permission.GET_ACCOUNTS);
			if("Silence".equalsIgnoreCase(state)) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showPermissionSilencePrompt();
					}
				}, 500);
			}
		} else {
			// Once the permission is held, or below M, a prompt still showing is cancelled.
			if(mPermissionSilenceDialog != null && mPermissionSilenceDialog.isShowing()) {
				mPermissionSilenceDialog.cancel();
			}
		}
	}
	
	/**
	 * Keyboards not listed here, such as phone, symbol or emoji, leave the stored code unchanged.
	 */
	private void setLastNormalTextFieldKeyboard(BaseKeyboard keyboard){
		if( keyboard == mEnglishKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ENG;
		} else if( keyboard == mGridHandwriteKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_GRID;
		} else if( keyboard == mFullscreenHandwriteKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_HW_FULL;
		} else if( keyboard == mZhuyinKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_ZY;
		} else if( keyboard == mPinyinKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_PY;
		} else if( keyboard == mCangjieKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_CAN;
		} else if( keyboard == mQKCangjieKeyboard ){
			mLastNormalTextFieldKeyboard = LAST_KEYBOARD_QK;
		}
	}
	
	/**
	 * Maps a code back to its keyboard; 0 or any unlisted code gives null.
	 */
	private BaseKeyboard getLastNormalTextFieldKeyboard(int lastKeyboard){
		PPLog.releaseLog(TAG, "getLastNormalTextFieldKeyboard");
		BaseKeyboard keyboard;
		switch( lastKeyboard ){
		case LAST_KEYBOARD_ENG:
			keyboard = mEnglishKeyboard;
			break;
		case LAST_KEYBOARD_HW_GRID:
			keyboard = mGridHandwriteKeyboard;
			break;
		case LAST_KEYBOARD_HW_FULL:
			keyboard = mFullscreenHandwriteKeyboard;
			break;
		case LAST_KEYBOARD_ZY:
			keyboard = mZhuyinKeyboard;
			break;
		case LAST_KEYBOARD_PY:
			keyboard = mPinyinKeyboard;
			break;
		case LAST_KEYBOARD_CAN:
			keyboard = mCangjieKeyboard;
			break;
		case LAST_KEYBOARD_QK:
			keyboard = mQKCangjieKeyboard;
			break;
		default:
			keyboard = null;
		}
		return keyboard;
	}
	
	/**
	 * Reads the HWSettings flags: both handwriting forms share one flag, and English or any
	 * keyboard without a flag counts as enabled.
	 */
	private boolean isEnableKeyboard(BaseKeyboard keyboard){
		boolean enable = true;
		
		if(keyboard == mGridHandwriteKeyboard || keyboard == mFullscreenHandwriteKeyboard) {
			enable = HWSettings.mEnableHandWriteIM;
		}else if(keyboard == mZhuyinKeyboard) {
			enable = HWSettings.mEnableZhuyinIM;
		}else if(keyboard == mPinyinKeyboard) {
			enable = HWSettings.mEnablePinyinIM;
		}else if(keyboard == mCangjieKeyboard) {
			enable = HWSettings.mEnableCangjieIM;
		}else if(keyboard == mQKCangjieKeyboard) {
			enable = HWSettings.mEnableQKCangjieIM;
		}
		return enable;
	}
	
	@Override
	public boolean onEvaluateInputViewShown() {
		PPLog.releaseLog(TAG, "onEvaluateInputViewShown");

		// if not lite version or Lite version is not select all functions, and current keyboard is not english keyboard,
		// switch back to english keyboard
		if( ( (!Utility.isLiteVersion(FreeWriterIme.this) && Settings.getLVLValid(FreeWriterIme.this) == 0) || !Utility.isAllFunctionsEnabled(FreeWriterIme.this) ) && mCurrentKeyboard != mEnglishKeyboard ){
			mHandler.post(
				new Runnable() {
					@Override
					public void run() {
						switchToKeyboard(mEnglishKeyboard);
					}
				});
		}
		boolean ret = super.onEvaluateInputViewShown();
		PPLog.releaseLog(TAG, "if Keyboard should be shown? " + ret);
		return ret;
	}
	
	@Override
	public boolean onEvaluateFullscreenMode() {
		PPLog.releaseLog(TAG, "onEvaluateFullscreenMode");

		if( mCurrentKeyboard != null ){
			if( mPermissionSilenceDialog == null || !mPermissionSilenceDialog.isShowing() ){
				// The permission dialog is recreated here whenever it is not showing, replacing
				// the earlier instance.
				createPermissionSilencePromptDialog();
			}
			// Diagonal in inches from the switch dialog's display metrics: 1080 by 1920 px at 400
			// dpi gives 2.7 and 4.8 in, sqrt(7.29 + 23.04) ≈ 5.5, above 5, so fullscreen is
			// refused. With no dialog yet the diagonal stays 0 and the framework decides.
			double diagonal = 0.0;
			if( mKeyboardSwitchDialog != null ){
				DisplayMetrics dm = new DisplayMetrics();
				mKeyboardSwitchDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
				double x = Math.pow(dm.widthPixels/dm.xdpi,2);
				double y = Math.pow(dm.heightPixels/dm.ydpi,2);
				diagonal = Math.sqrt(x+y);
				PPLog.debugLog(TAG, "onEvaluateFullscreenMode Screen inches : " + diagonal);
			}
				
			if( diagonal > 5.0 ){
				return false;
			}
		}
		return super.onEvaluateFullscreenMode();
	}

	/**
	 * Entry point for switching by object: the grid keyboard is replaced by the fullscreen one
	 * when fullscreen is preferred and overlays are allowed, then the saved EditorInfo is used.
	 */
	protected void switchToKeyboard(BaseKeyboard keyboard){
		PPLog.releaseLog(TAG, "switchToKeyboard 1");

		boolean hasAuthorization = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasAuthorization = android.provider.Settings.canDrawOverlays(this);
		}
		// 判斷是不是要用全螢幕手寫
		if(keyboard == mGridHandwriteKeyboard && mUseFullscreenHandwrite && hasAuthorization) {
			keyboard = mFullscreenHandwriteKeyboard;
		} 
		
		switchToKeyboard(keyboard, mEditorInfo, mRestarting);
	}
	
	/**
	 * Does nothing while mCurrentKeyboard is null; otherwise finishes the old keyboard, then gives
	 * the new one the service, initializes it, creates its view and starts it with the given field
	 * info.
	 */
	private void switchToKeyboard(BaseKeyboard keyboard, EditorInfo aEditorInfo, boolean aIsRestarting){
		PPLog.releaseLog(TAG, "switchToKeyboard 2");
		if( mCurrentKeyboard != null ){
			boolean changeKeyboardOrder = false;
			if( mCurrentKeyboard != keyboard ){
				changeKeyboardOrder = true;
			}
			// The old keyboard must finish before the swap so it can tear down its input view
			// while still current.
			mCurrentKeyboard.onFinishInputView(true);
			mCurrentKeyboard.onFinishInput();
		
			mCurrentKeyboard = keyboard;
			
			mCurrentKeyboard.setInputMethodService(FreeWriterIme.this);
			mCurrentKeyboard.onInitializeInterface();
			mCurrentKeyboard.onCreateInputView();
			
			mCurrentKeyboard.onStartInput(aEditorInfo, aIsRestarting);
			mCurrentKeyboard.onStartInputView(aEditorInfo, aIsRestarting);

			// Only plain text fields update the remembered keyboard; e-mail, URL and password
			// variations are skipped so they do not replace the user's usual choice.
			if((EditorInfo.TYPE_MASK_CLASS & aEditorInfo.inputType) == EditorInfo.TYPE_CLASS_TEXT) {
				int variation = EditorInfo.TYPE_MASK_VARIATION & aEditorInfo.inputType;
				switch (variation) {
				case EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				case EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				case EditorInfo.TYPE_TEXT_VARIATION_URI:
				case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
				case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
				case EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD:
					break;
					
				default:
					setLastNormalTextFieldKeyboard(mCurrentKeyboard);
				}
			}

			// The skip table depends on which keyboard is current, so it is rebuilt only when the
			// keyboard changed.
			if( changeKeyboardOrder ){
				syncKeyboardSwitchIndexList();
			}
		}
	}

	/****
	 * 切換到下一個鍵盤, 若Package中有 com.zenvetia.worldpenscan, 則不管是否為正式版或Lite版, 都會可以切換到所有的鍵盤
	 */
	public void switchToNextKeyboard(){
		// Cycles from the current main-list entry to the next one whose skip-table slot is not -1,
		// wrapping around; returns without switching if every slot is -1.
		PPLog.releaseLog(TAG, "switchToNextKeyboard");
		// Debounced by EVENT_IGNORE_MS, and skipped when the main list is empty so the modulo
		// below cannot divide by zero.
		if( System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS || mMainKeyboardList.size() == 0 ){
			return;
		}
		
		mLastSystemTime = System.currentTimeMillis();
		int currentIndex;
		
		// Fullscreen handwriting is not in the main list, so its position is taken as the grid
		// keyboard's.
		if(mCurrentKeyboard == mFullscreenHandwriteKeyboard) {
			currentIndex = mMainKeyboardList.indexOf(mGridHandwriteKeyboard);
		} else {
			currentIndex = mMainKeyboardList.indexOf(mCurrentKeyboard);
		}

		int availableKeyboard = mMainKeyboardList.size();

		// Unless the package name contains the string tested here, the cycle is limited to the
		// first entry when the license conditions fail: availableKeyboard becomes 1 unless lite
		// with all functions enabled, or LVL valid is nonzero.
		if(!getPackageName().contains("com.zenvetia.worldpenscan")) {
			if((Utility.isLiteVersion(FreeWriterIme.this) && Utility.isAllFunctionsEnabled(FreeWriterIme.this))||Settings.getLVLValid(FreeWriterIme.this)!=0 ) {
				availableKeyboard = mMainKeyboardList.size();
			} else {
				availableKeyboard = 1;
			}
		}
		
		// With six keyboards and English current, target is (0 + 1) % 6 = 1, the grid. With
		// availableKeyboard 1, target is 0, English's slot is -1 while it is current, the loop
		// wraps back to 0 and returns.
		int target = (currentIndex + 1) % availableKeyboard;
		int org = target;

		while( mKeyboardSwitchIndexList[target] == -1 ){
			target = (target + 1) % availableKeyboard;
			if( org == target ){
				return;
			}
		}
		
		switchToKeyboard(mMainKeyboardList.get(target));
	}
	
	public void switchHandwriteFullscreen(){
		PPLog.releaseLog(TAG, "switchHandwriteFullscreen");
		mUseFullscreenHandwrite = !mUseFullscreenHandwrite;
		Settings.setUseFullScreen(FreeWriterIme.this, mUseFullscreenHandwrite);
		// Routed through the grid keyboard so the public switchToKeyboard applies the new
		// preference together with overlay permission.
		switchToKeyboard(mGridHandwriteKeyboard);
	}

	@Override
	public void onDestroy() {
		PPLog.releaseLog(TAG, "onDestroy");

		// Every keyboard, including those outside the menu, gets onDestroy before the lists and
		// references are cleared.
		for (BaseKeyboard keyboard : mAllKeyboardList) {
			keyboard.onDestroy();
		}
		
		mAllKeyboardList.clear();
		mMainKeyboardList.clear();
		mValidKeyBoardList.clear();
		mAllKeyboardList = null;
		mMainKeyboardList = null;
		mValidKeyBoardList = null;
		mGridHandwriteKeyboard = null;
		mFullscreenHandwriteKeyboard = null;
		mEnglishKeyboard = null;
		mZhuyinKeyboard = null;
		mPinyinKeyboard = null;
		mCangjieKeyboard = null;
		mQKCangjieKeyboard = null;
		
		mPhoneKeyboard = null;
		mSymbolKeyboard = null;
		
		mCurrentKeyboard = null;
		mLastKeyboardBeforeSymbol = null;
		
		// Releases the shared settings singletons; a later onCreate obtains them again.
		Settings.releaseInstance();
		HWSettings.releaseInstance();
		
		// Cleared so a new instance's onCreate marks the engine freshly initialized.
		mKernelInitialized = false;

		if(mVoiceRecognitionTrigger != null ) {
		    mVoiceRecognitionTrigger.unregister(this);
        }
		// The home receiver is unregistered here in case a dialog left it registered, and pending
		// handler work is dropped before the service goes away.
		unregisterHomePressReceiver();
		mHandler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}
	
	private void switchToOtherInputMethodService() {
		// Hides this keyboard first, then opens the system input method picker.
		requestHideSelf(0);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}
	
	private boolean keyboardInTable(BaseKeyboard keyboard){
		// Identity-based membership test on the main list, so keyboards removed in a Japan
		// environment count as absent.
		return ( mMainKeyboardList.indexOf(keyboard) >= 0 );
	}
	
	// 根據各種切換條件, 將 mMainKeyboardList 的忽略的 Keyboard index 設定為 -1, 之後根據這個陣列, 決定切換到哪一個 Keyboard
	private void syncKeyboardSwitchIndexList(){
		for (int i = 0; i < mKeyboardSwitchIndexList.length; i++) {
			mKeyboardSwitchIndexList[i] = -1;
        }
		
		// Below Android M the account permission counts as held.
		final boolean HasGetAccountPermission =
				Build.VERSION.SDK_INT<Build.VERSION_CODES.M ||
						ContextCompat.checkSelfPermission(FreeWriterIme.this, Manifest.permission.GET_ACCOUNTS)
								== PackageManager.PERMISSION_GRANTED;

		// The all-functions override applies only when the package name contains the string tested
		// here; otherwise it is false.
		final boolean isAllFunctionsEnabled = (getPackageName().toLowerCase().contains("worldpenscan"))?Utility.isAllFunctionsEnabled(FreeWriterIme.this):false;

		int index = 0;
		int keyboardIndex = 0;
		if( keyboardInTable(mEnglishKeyboard) ){
			if( mCurrentKeyboard != mEnglishKeyboard ){
				mKeyboardSwitchIndexList[0] = index++;
			}
			// English occupies slot 0 whether or not it is current, so later keyboards start from
			// slot 1.
			keyboardIndex = 1;
		}

		// A keyboard missing from the table, or lacking both account permission and the override,
		// keeps its -1 slot and does not advance keyboardIndex.
		if( keyboardInTable(mGridHandwriteKeyboard) &&
			(HasGetAccountPermission || isAllFunctionsEnabled ) ){
			// Either handwriting form being current excludes the grid entry, since fullscreen
			// shares its slot.
			if( mCurrentKeyboard != mGridHandwriteKeyboard &&
				mCurrentKeyboard != mFullscreenHandwriteKeyboard &&
				HWSettings.mEnableHandWriteIM ){
				mKeyboardSwitchIndexList[keyboardIndex] = index++;
			}
			keyboardIndex ++;
		}
		
		if( keyboardInTable(mZhuyinKeyboard) && (HasGetAccountPermission || isAllFunctionsEnabled ) ){

			if( mCurrentKeyboard != mZhuyinKeyboard &&
				HWSettings.mEnableZhuyinIM ){
				mKeyboardSwitchIndexList[keyboardIndex] = index++;
			}
			keyboardIndex ++;
		}

		if( keyboardInTable(mPinyinKeyboard) && (HasGetAccountPermission || isAllFunctionsEnabled ) ){
			if( mCurrentKeyboard != mPinyinKeyboard &&
				HWSettings.mEnablePinyinIM ){
				mKeyboardSwitchIndexList[keyboardIndex] = index++;
			}
			keyboardIndex ++;
		}

		if( keyboardInTable(mCangjieKeyboard) && (HasGetAccountPermission || isAllFunctionsEnabled ) ){
			if( mCurrentKeyboard != mCangjieKeyboard &&
				HWSettings.mEnableCangjieIM ){
				mKeyboardSwitchIndexList[keyboardIndex] = index++;
			}
			keyboardIndex ++;
		}

		if( keyboardInTable(mQKCangjieKeyboard) && (HasGetAccountPermission || isAllFunctionsEnabled ) ){
			if( mCurrentKeyboard != mQKCangjieKeyboard &&
					HWSettings.mEnableQKCangjieIM ){
				mKeyboardSwitchIndexList[keyboardIndex] = index;
			}
		}
	}
	
	private int getKeyBoardIndex( BaseKeyboard aKeyboard){
		// Identity search returning the main-list position, or -1 when absent, which the click
		// listener's range check then rejects.
		int index = 0;
		Iterator it = mMainKeyboardList.iterator();
		while (it.hasNext()) {
			if( aKeyboard == it.next() ){
				return index;
			}
			index ++;
		}
		return -1;
	}

	/*********
	 *  建立切換鍵盤的 Dialog
	 */
	private void createSwitchKeyboardDialog(){
		PPLog.releaseLog(TAG, "createSwitchKeyboardDialog called");

		AlertDialog.Builder builder = new AlertDialog.Builder(FreeWriterIme.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.setting_logo);
		builder.setNegativeButton(android.R.string.cancel, null);

		String englishKeyboardName = getString(R.string.option_menu_item_switch_english_name);
		String zhuyinKeyboardName = getString(R.string.option_menu_item_switch_zykb_name);
		String HandWriteKeyboardName;
		// The handwriting label uses the Japanese-handwriting string only when the package name
		// contains the string tested here and the environment is Japanese.
		if(getPackageName().contains("worldpenscan") && Utility.isJapanEnv(FreeWriterIme.this) )
			HandWriteKeyboardName = getString(R.string.option_menu_item_switch_jpn_hw_name);
		else
			HandWriteKeyboardName = getString(R.string.option_menu_item_switch_hw_name);
		String pinyinKeyboardName = getString(R.string.option_menu_item_switch_pinkb_name);
		String cangjieKeyboardName = getString(R.string.option_menu_item_switch_cankb_name);
		String qkcangjieKeyboardName = getString(R.string.option_menu_item_switch_qkcankb_name);
		String inputMethodSettingName = getString(R.string.option_menu_item_switch_ime_name);

		final ArrayList<String> itemList = new ArrayList<String>();
		itemIndexList.clear();

		final boolean HasGetAccountPermission =
				Build.VERSION.SDK_INT<Build.VERSION_CODES.M ||
						ContextCompat.checkSelfPermission(FreeWriterIme.this, Manifest.permission.GET_ACCOUNTS)
								== PackageManager.PERMISSION_GRANTED;

		final boolean isAllFunctionsEnabled = (getPackageName().toLowerCase().contains("worldpenscan"))?Utility.isAllFunctionsEnabled(FreeWriterIme.this):false;
		
		// English is offered whenever it is not current, regardless of license or permission.
		if( mCurrentKeyboard != mEnglishKeyboard ){
			itemList.add(englishKeyboardName);
			itemIndexList.add(getKeyBoardIndex(mEnglishKeyboard));
		}

        // Non-English items require a paid build with a nonzero LVL value, or all functions
        // enabled; otherwise the dialog holds only English and the input-method item.
        if((!Utility.isLiteVersion(FreeWriterIme.this) && Settings.getLVLValid(FreeWriterIme.this) != 0)
                || Utility.isAllFunctionsEnabled(FreeWriterIme.this)){
            if( mCurrentKeyboard != mGridHandwriteKeyboard &&
                    mCurrentKeyboard != mFullscreenHandwriteKeyboard &&
                    HWSettings.mEnableHandWriteIM &&
                    (HasGetAccountPermission || isAllFunctionsEnabled) ){
                itemList.add(HandWriteKeyboardName);
                itemIndexList.add(getKeyBoardIndex(mGridHandwriteKeyboard));
            }
            if( mCurrentKeyboard != mZhuyinKeyboard &&
                    HWSettings.mEnableZhuyinIM &&
                    mMainKeyboardList.contains(mZhuyinKeyboard) &&
                    (HasGetAccountPermission || isAllFunctionsEnabled) ){
                itemList.add(zhuyinKeyboardName);
                itemIndexList.add(getKeyBoardIndex(mZhuyinKeyboard));
            }
            if( mCurrentKeyboard != mPinyinKeyboard &&
                    HWSettings.mEnablePinyinIM &&
                    mMainKeyboardList.contains(mPinyinKeyboard) &&
                    (HasGetAccountPermission || isAllFunctionsEnabled) ){
                itemList.add(pinyinKeyboardName);
                itemIndexList.add(getKeyBoardIndex(mPinyinKeyboard));
            }
            if( mCurrentKeyboard != mCangjieKeyboard &&
                    HWSettings.mEnableCangjieIM &&
                    mMainKeyboardList.contains(mCangjieKeyboard) &&
                    (HasGetAccountPermission || isAllFunctionsEnabled) ) {
                itemList.add(cangjieKeyboardName);
                itemIndexList.add(getKeyBoardIndex(mCangjieKeyboard));
            }

            if (mCurrentKeyboard != mQKCangjieKeyboard &&
                    HWSettings.mEnableQKCangjieIM &&
                    mMainKeyboardList.contains(mQKCangjieKeyboard) &&
                    (HasGetAccountPermission || isAllFunctionsEnabled)) {
                itemList.add(qkcangjieKeyboardName);
                itemIndexList.add(getKeyBoardIndex(mQKCangjieKeyboard));
            }
        }
		// Added last with no itemIndexList entry, so clicking it leads to the system picker.
		itemList.add(inputMethodSettingName);

		CharSequence[] itemArr = new CharSequence[itemList.size()];
		for(int i = 0; i < itemList.size(); i ++ ){
			itemArr[i] = itemList.get(i);
		}
		builder.setItems(itemArr, mKeyboardSwitchOnClickListener);

		// Cancel and dismiss both unregister the home receiver once, guarded by
		// mBoolReceiverUnregistered, and restore the fullscreen keyboard's alert attribute.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if (homePressReceiver != null && !mBoolReceiverUnregistered) {
					mBoolReceiverUnregistered = true;
					try {
						unregisterReceiver(homePressReceiver);
					}catch (Exception e)
					{
						PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
					}
				}
				if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
					FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard) getCurrentKeyboard());
					kb.changeAlertAttribute(true);
				}
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (homePressReceiver != null && !mBoolReceiverUnregistered) {
					mBoolReceiverUnregistered = true;
					try {
						unregisterReceiver(homePressReceiver);
					}
					catch (Exception e)
					{
						PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
					}
				}
				if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
					FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard)getCurrentKeyboard());
					kb.changeAlertAttribute(true);
				}
			}
		});
		builder.setTitle( getResources().getString( R.string.app_name_switch ) );

		mKeyboardSwitchDialog = builder.create();

		Window window = mKeyboardSwitchDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is attached to the current keyboard's input window through its token; this
		// needs that keyboard's input view to exist.
		final View v = mCurrentKeyboard.getInputView().getRootView();
		PPLog.debugLog("20181018", "inputview v = " + v);
		lp.token = v.getWindowToken();
		// An input method dialog window type lets the dialog appear over the app being typed into.
		lp.type = WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG;
		// On Android P and later with overlay permission, the application overlay type is used
		// instead.
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.P) {
		    boolean bAllowed = android.provider.Settings.canDrawOverlays(this);
            if(bAllowed)
            {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                PPLog.debugLog("Tester20181015", "1 x 視窗的權限 : lp.type = " + lp.type);
            }
		}
		PPLog.debugLog("20181018", "2 window token lp.type = " + lp.type);
		window.setAttributes(lp);
		// FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking input-method focus away from the
		// field.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mKeyboardSwitchDialog.setCancelable(true);
		mKeyboardSwitchDialog.setCanceledOnTouchOutside(true);
	}

	/********
	 * 建立授權暫時關閉的對話框
	 */
	private void createPermissionSilencePromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FreeWriterIme.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.setting_logo);
		// The warning body takes the app name twice as format arguments.
		String errorMsg = String.format(getString(R.string.Com_Permission_GetAccount_Fail_Warning_Body),
                getString(R.string.app_name), getString(R.string.app_name));
		builder.setMessage(errorMsg);

		builder.setTitle( getResources().getString( R.string.Com_Permission_GetAccount_Fail_Warning_Title ) );
		mPermissionSilenceDialog = builder.create();
		mPermissionSilenceDialog.setCancelable(true);
		mPermissionSilenceDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Maps the clicked item through itemIndexList to a main-list keyboard and switches to it; any
	 * item without a valid mapping opens the system input method picker instead.
	 */
	DialogInterface.OnClickListener mKeyboardSwitchOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			boolean change = false;
			for (int i = 0; i < itemIndexList.size(); i++)
			{
				// which equals i only for keyboard items; the trailing input-method item has which
				// equal to the list size, so the loop ends without a match.
				if (which == i)
				{
					Integer itemIndex = itemIndexList.get(i);
					if (itemIndex != null) {
						int targetIndex = itemIndex;
						// Guard against an out-of-range index.
						if (targetIndex >= 0 && targetIndex < mMainKeyboardList.size()) {
							// Restores the fullscreen keyboard's alert attribute before leaving
							// it.
							if( getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard ){
								FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard) getCurrentKeyboard());
								kb.changeAlertAttribute(true);
							}
							switchToKeyboard(mMainKeyboardList.get(targetIndex));
							change = true;
						}
					}
					break;
				}
			}

			if( !change ){
				switchToOtherInputMethodService();
			}
			// Unregisters the home receiver once per registration, then dismisses, whose listener
			// then sees the flag already set.
			if (homePressReceiver != null && !mBoolReceiverUnregistered) {
				mBoolReceiverUnregistered = true;
				try {
					unregisterReceiver(homePressReceiver);
				}catch (Exception e)
				{
					e.printStackTrace();
					PPLog.debugLog(TAG, "switchHandwriteFullscreen Exception=" + e.getMessage());
				}
			}
			dialog.dismiss();
		}};

	public void hideSwitchKeyboardMenu(){
		// Dismissing triggers the dismiss listener, which unregisters the home receiver if still
		// registered.
		if( mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing()){
			mKeyboardSwitchDialog.dismiss();
		}
	}
	
	/**** 顯示切換鍵盤選單
	 * 
	 */
	public void showSwitchKeyboardMenu(){
		PPLog.releaseLog(TAG, "showSwitchKeyboardMenu");

		// Returns early while already showing so the home receiver is not registered a second
		// time.
		if( mKeyboardSwitchDialog != null && mKeyboardSwitchDialog.isShowing() ){
			return;
		}

		createSwitchKeyboardDialog();
		// 設置接收到home鍵事件時的Receiver
		mHomePressReceiverIntent = registerReceiver(homePressReceiver, homeFilter);
		// Cleared after each registration so the next of the unregister paths (dialog listeners,
		// home receiver or unregisterHomePressReceiver) runs the unregister once.
		mBoolReceiverUnregistered = false;

		mKeyboardSwitchDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// While the dialog shows, the fullscreen keyboard's alert attribute is turned off;
				// the cancel and dismiss listeners turn it back on.
				if( getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard ){
					FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard)getCurrentKeyboard());
					kb.changeAlertAttribute(false);
				}
			}
		});
		mKeyboardSwitchDialog.show();
	}

	/**
	 * Switches to English and shows the account-permission warning over it; on the lock screen
	 * only the switch happens.
	 */
	public void showPermissionSilencePrompt() {
		PPLog.releaseLog(TAG, "showPermissionGetAccountFailPrompt");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
		// On the lock screen the keyboard only switches to English. No dialog is shown.
		if(inKeyguardRestrictedInputMode) {
			switchToKeyboard(mEnglishKeyboard);
			mCurrentKeyboard = mEnglishKeyboard;
			return;
		}

		// A prompt already showing is left alone, so the 500 ms delayed calls from repeated
		// onStartInputView do not stack dialogs.
		if( mPermissionSilenceDialog != null && mPermissionSilenceDialog.isShowing() ){
			return;
		}
		createPermissionSilencePromptDialog();

		// English becomes current first so its input view supplies the window token below.
		switchToKeyboard(mEnglishKeyboard);
		mCurrentKeyboard = mEnglishKeyboard; // 切換到 英語鍵盤

		Window window = mPermissionSilenceDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		View v = mCurrentKeyboard.getInputView();
		// The dialog is shown only when a window token was found; without one, neither the
		// receiver nor the listeners are set up.
		if(v != null) {
			lp.token = v.getWindowToken();
		}
		if(lp.token != null) {
			lp.type = WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			// 設置接收到home鍵事件時的Receiver
			mHomePressReceiverIntent = registerReceiver(homePressReceiver, homeFilter);
			mBoolReceiverUnregistered = false;
			mPermissionSilenceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
						FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard) getCurrentKeyboard());
						kb.changeAlertAttribute(false);
					}
				}
			});
			mPermissionSilenceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			mPermissionSilenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			// Dismissal is the single place this prompt unregisters the home receiver; the cancel
			// handlers are empty.
			mPermissionSilenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unregisterHomePressReceiver();
				}
			});
			mPermissionSilenceDialog.show();
		}
	}
	
	/** Unregisters homePressReceiver once per registration (see mBoolReceiverUnregistered). */
	private void unregisterHomePressReceiver() {
		if (homePressReceiver != null && !mBoolReceiverUnregistered) {
			mBoolReceiverUnregistered = true;
			try {
				unregisterReceiver(homePressReceiver);
			} catch (Exception e) {
				// Failures are logged and not rethrown; the flag is already set, so a later call
				// will not retry.
				PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
			}
		}
	}

	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast used here to learn that the home key was
	 * pressed.
	 */
	private final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private Intent mHomePressReceiverIntent = null;
	private boolean mBoolReceiverUnregistered = false;

	/*-----------------------HOME KEY控制--------------------------------------*/
	// 內部類，用來處理廣播Broadcast
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		// The broadcast's reason extra is compared with homekey; other reasons and a missing
		// reason are ignored.
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				final String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						PPLog.debugLog(TAG, "HOME Key Detected! set ConnectPdVisibility false");
                        // The switch menu is dismissed on home; the receiver unregisters itself
                        // only when that menu is showing, otherwise the dismiss listener or
                        // unregisterHomePressReceiver handles it.
                        if (mKeyboardSwitchDialog != null &&
                                mKeyboardSwitchDialog.isShowing() &&
                                homePressReceiver != null) {
							mBoolReceiverUnregistered = true;
                            try {
                                unregisterReceiver(homePressReceiver);
                            }catch (Exception ex) {
                                PPLog.debugLog(TAG, "unregisterReceiver homePressReceiver Exception=" + ex.getMessage(), ex);
                            }
                        }
						
						if (mKeyboardSwitchDialog != null) {
							mKeyboardSwitchDialog.dismiss();
						}
					}
				}
			}
		}
	};

	/**
	 * Used by dialog listeners and voice input to check whether fullscreen or grid handwriting is
	 * current.
	 */
	public BaseKeyboard getCurrentKeyboard() {
		return mCurrentKeyboard;
	}

	// Start for voice input 
	public void startVoiceInput( BaseKeyboard keyboard ){

		PPLog.releaseLog(TAG, "startVoiceInput");

		// Dismiss the handwriting popup before starting voice input.
		PPLog.debugLog("CustomerReport_20180406", "Dismiss PopupWindow for Handwriter ");
		if( getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard ){
			PPLog.debugLog("CustomerReport_20180406", "FullscreenHandwrite Dismiss PopupWindow for Handwriter ");
			FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard) getCurrentKeyboard());
			kb.DismissPopup();
		} else if( getCurrentKeyboard() instanceof GridHandwriteKeyboard ) {
			PPLog.debugLog("CustomerReport_20180406", "GridHandwrite Dismiss PopupWindow for Handwriter ");
			GridHandwriteKeyboard kb = ((GridHandwriteKeyboard) getCurrentKeyboard());
			kb.DismissPopup();
		}

		// Below Android M the permission counts as granted.
		int hasVoiceRecordPermission = PackageManager.PERMISSION_GRANTED;
		// On Android M and later without the permission, a request with code 100 is made and this
		// call ends; onRequestPermissionsResult finishes the setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasVoiceRecordPermission = ContextCompat.checkSelfPermission(FreeWriterIme.this, Manifest.permission.RECORD_AUDIO);
			PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted? " + hasVoiceRecordPermission);
			if (hasVoiceRecordPermission != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(FreeWriterIme.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100,
						getString(R.string.criticalPermissionRequest),
						String.format( getString(R.string.PermissionRequestContentMicroPhoneAccess), Utility.getAPPName(FreeWriterIme.this) ),
						R.drawable.hw_notify,
						new String[]{ String.format(getString(R.string.promptWithoutRecordAudioPermission), Utility.getAPPName(FreeWriterIme.this)) } );
				return;
			}
		}

		if (hasVoiceRecordPermission == PackageManager.PERMISSION_GRANTED) {
			// The result receiver accepts the reply only when the result code comes back equal to
			// this same value and the extras hold supported or preferred language keys.
			int offlineSpeexSupport = 1234;

			Utility.offlineSpeechRecognitionDataExist(FreeWriterIme.this, "", offlineSpeexSupport, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent it) {
					PPLog.releaseLog(TAG, "it = " + it);

					// false means no extras bundle is created when none was set, so bundleResult
					// can be null.
					Bundle bundleResult = getResultExtras(false);
					if (getResultCode() == offlineSpeexSupport && bundleResult != null &&
							( bundleResult.containsKey("android.speech.extra.SUPPORTED_LANGUAGES") || bundleResult.containsKey("android.speech.extra.LANGUAGE_PREFERENCE") ) ) {
						List<String> languages = bundleResult.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGES");
						String preferredLanguage = bundleResult.getString("android.speech.extra.LANGUAGE_PREFERENCE");

						if (languages != null) {
							PPLog.releaseLog(TAG, "支援的語音辨認語系有 " + languages.size());
						} else {
							PPLog.releaseLog(TAG, "支援的語音辨認語系為 0 ");
						}
						if(preferredLanguage != null && !preferredLanguage.isEmpty())
							PPLog.releaseLog(TAG, "偏好的語音辨認語系是 " + preferredLanguage);
						else
							PPLog.releaseLog(TAG, "偏好的語音辨認語系 : 不明 或者是 沒有設置");

						PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger =  " +  mVoiceRecognitionTrigger);
						if (mVoiceRecognitionTrigger != null) {
							PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.installed? " + mVoiceRecognitionTrigger.isInstalled());
						}

						// A missing or uninstalled trigger marks permission true and creates one
						// if absent; its listener refreshes status and starts recognition when the
						// trigger reports a change.
						if (mVoiceRecognitionTrigger == null || !mVoiceRecognitionTrigger.isInstalled()) {
							VoicePermission = true;
							if (mVoiceRecognitionTrigger == null) {
								mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(FreeWriterIme.this);
								mVoiceRecognitionTrigger.register(new VoiceRecognitionTrigger.Listener() {
									@Override
									public void onVoiceImeEnabledStatusChange() {
										PPLog.releaseLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.installed, Update Button State ");
										updateVoiceImeStatus();
										performVoiceInput();
									}
								});
							}
						}

						// Recognition is attempted immediately as well, and performVoiceInput
						// shows a not-supported toast if the trigger is not installed.
						performVoiceInput();
					} else {
						// Any other reply shows the not-supported toast.
						mToast.setText( getResources( ).getString( R.string.voice_not_supported ) );
						mToast.show();
					}
				}
			});
		} else {
			// We need user to permit the record permission.
			mToast.setText(String.format( getString(R.string.promptWithoutRecordAudioPermission), Utility.getAPPName(FreeWriterIme.this) ));
			mToast.show();
		}
	}

	/**
	 * Starts recognition only if the trigger is installed, then turns the voice setting on; a
	 * not-enabled trigger only adds a toast, and a missing or uninstalled one shows not-supported.
	 */
	private void performVoiceInput( ){
		if( mVoiceRecognitionTrigger != null ){
			if( mVoiceRecognitionTrigger.isInstalled() ) {
				PPLog.releaseLog(TAG, "1 語音輸入觸發功能已經安裝");
			}
			if( mVoiceRecognitionTrigger.isEnabled() ){
				PPLog.releaseLog(TAG, "1 語音輸入觸發功能已經啟用 -- 其實就是網路已經可以使用");
			} else {
				PPLog.releaseLog(TAG, "1 語音輸入觸發功能不能啟用 -- 沒有離線語音辨識數據包或者網路不能使用");
				mToast.setText(getResources().getString(R.string.voice_not_enabled));
				mToast.show();
			}
		}

		if( mVoiceRecognitionTrigger != null && mVoiceRecognitionTrigger.isInstalled()){
			PPLog.debugLog(TAG, "Voice recognition is installed");
			mVoiceRecognitionTrigger.startVoiceRecognition();
			InputMethodSettingActivity.setVoiceEnable(FreeWriterIme.this, true);
		}else {
			mToast.setText(getResources().getString(R.string.voice_not_supported));
			mToast.show();
		}
	}

    /**
     * Only on a new-version first run does this change the voice setting: on when recognition is
     * installed and enabled, off with a toast when it is not installed but the setting is on.
     */
    private void updateVoiceImeStatus(  ){
		PPLog.releaseLog(TAG, "updateVoiceImeStatus, if object allocated? " + (mVoiceRecognitionTrigger != null) );
		PPLog.debugLog("CustomerReport_20180406", "Voice Input Selected?" + InputMethodSettingActivity.getSettingVoiceEnable(FreeWriterIme.this));
        if( mVoiceRecognitionTrigger == null ){
            return;
        }

        if( mVoiceRecognitionTrigger.isInstalled()) {
			PPLog.debugLog("CustomerReport_20180406", "Voice Record Granted, mVoiceRecognitionTrigger.isEnabled()? " + mVoiceRecognitionTrigger.isEnabled());
            if (mVoiceRecognitionTrigger.isEnabled()) {
                PPLog.debugLog(TAG, "Voice recognition is installed and enabled");
				PPLog.debugLog("CustomerReport_20180406", "Voice recognition is installed and enabled");
                if (mIsNewVersionFirstRun) {
                    //turn on voice input status
                    InputMethodSettingActivity.setVoiceEnable(FreeWriterIme.this, true);
                }
            }
        } else {
            PPLog.debugLog(TAG, "voice recognition is not installed");
			PPLog.debugLog("CustomerReport_20180406", "voice recognition is not installed");
            if(InputMethodSettingActivity.getSettingVoiceEnable(FreeWriterIme.this)){
				PPLog.debugLog("CustomerReport_20180406", "mIsNewVersionFirstRun? " + mIsNewVersionFirstRun);
                //there is no voice input ime, turn off voice input status
                if (mIsNewVersionFirstRun) {
                    InputMethodSettingActivity.setVoiceEnable(FreeWriterIme.this, false);
                    mToast.setText(getResources().getString(R.string.voice_not_supported));
                    mToast.show();
                }
            }
        }
    }
	// End for voice input 

	// Start for emoji 
	public void switchToEmojiKeyboard() {
		PPLog.releaseLog(TAG, "switchToEmojiKeyboard");
		// Shares the debounce timestamp with the other switch calls, so an emoji switch right
		// after a cycle is dropped.
		if( System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS ){
			return;
		}
				
		mLastSystemTime = System.currentTimeMillis();
		
		// The return target is updated only when leaving a non-emoji keyboard, so entering emoji
		// twice does not make emoji its own return target.
		if( mCurrentKeyboard != mEmojiKeyboard ){
			mLastKeyboardBeforeEmoji = mCurrentKeyboard;
		}
		switchToKeyboard(mEmojiKeyboard);
	}
	
	public void emojiSwitchBack() {
		// Passes through the public switch, so returning to the grid may land on fullscreen if
		// that preference is on.
		switchToKeyboard(mLastKeyboardBeforeEmoji);
	}
	// End for emoji 

	// Start for symbol 
	public void switchToSymbolKeyboard() {
		if( System.currentTimeMillis() - mLastSystemTime < EVENT_IGNORE_MS ){
			PPLog.debugLog(TAG, "ignore switchToSymbolKeyboard event");
			return;
		}
				
		mLastSystemTime = System.currentTimeMillis();
		
		// As with emoji, the return target is kept when already on the symbol keyboard.
		if( mCurrentKeyboard != mSymbolKeyboard ){
			mLastKeyboardBeforeSymbol = mCurrentKeyboard;
		}
		switchToKeyboard(mSymbolKeyboard);
	}
	
	public void symbolSwitchBack() {
		switchToKeyboard(mLastKeyboardBeforeSymbol);
	}
	
	// End for symbol 

	// 建立錄音權限的Dialog
	private void createRequestRecordAudioPermissionDialog(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FreeWriterIme.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.setting_logo);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setMessage(errorMsg);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if (homePressReceiver != null && !mBoolReceiverUnregistered) {
					mBoolReceiverUnregistered = true;
					try {
						unregisterReceiver(homePressReceiver);
					}catch (Exception e)
					{
						PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
					}
				}
				if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
					FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard) getCurrentKeyboard());
					kb.changeAlertAttribute(true);
				}
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (homePressReceiver != null && !mBoolReceiverUnregistered) {
					mBoolReceiverUnregistered = true;
					try {
						unregisterReceiver(homePressReceiver);
					}
					catch (Exception e)
					{
						PPLog.releaseLog(TAG, "unregisterReceiver homePressReceiver Exception=" + e.getMessage(), e);
					}
				}
				if (getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
					FullscreenHandwriteKeyboard kb = ((FullscreenHandwriteKeyboard)getCurrentKeyboard());
					kb.changeAlertAttribute(true);
				}
			}
		});
		builder.setTitle( Utility.getAPPName(FreeWriterIme.this) );
		mRequestRecordAudioPermissionDialog = builder.create();
		mRequestRecordAudioPermissionDialog.setCancelable(true);
		mRequestRecordAudioPermissionDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PPLog.releaseLog(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        if (grantResults != null && grantResults.length > 0) {
            PPLog.debugLog("Tester20180301", "onRequestPermissionsResult, grantResults[0] = " + grantResults[0]);
        }
        if (requestCode == 103) {
			if (permissions != null && permissions.length > 0) {
				int hasPermission = grantResults[0];
			}
		} else if (requestCode == 100) {
            if (permissions.length > 0) {
                PPLog.releaseLog(TAG, "onRequestPermissionsResult, permissions[0] = " + permissions[0] + ", Granted = " + grantResults[0]);
            }
            // A grant creates and registers the voice trigger if absent; a denial unregisters and
            // drops the trigger and shows the microphone-access message.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mVoiceRecognitionTrigger == null) {
                    mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(FreeWriterIme.this);
                    mVoiceRecognitionTrigger.register( new VoiceRecognitionTrigger.Listener( ) {

                        @Override
                        public void onVoiceImeEnabledStatusChange( ) {
                            PPLog.releaseLog(TAG, "語音輸入已經註冊 2");
                            updateVoiceImeStatus( );
                        }
                    });
                }
				VoicePermission = true;
            } else {
				// set voice permission to recording audio failed
                VoicePermission = false;
				if( mVoiceRecognitionTrigger != null ){
					mVoiceRecognitionTrigger.unregister(FreeWriterIme.this);
					mVoiceRecognitionTrigger = null;
				}
				mToast.setText(String.format( getString(R.string.PermissionRequestContentMicroPhoneAccess), Utility.getAPPName(FreeWriterIme.this) ));
				mToast.show();
            }
		} else if( requestCode == 102 ){
			// Checks length first, so an empty result, as when a request is interrupted, changes
			// nothing.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
				Utility.clearCrashLabel(FreeWriterIme.this, mWaitRemoveCrashFile);
				mWaitRemoveCrashFile = null;
			}
		}
	}
	
	public void EvaluationEnd(){
		// Shows the lite-version limit message through the shared toast.
		mToast.setText(getString(R.string.lite_version_limition));	
		mToast.show();
	}

	/**
	 * True below Android M or when GET_ACCOUNTS is held; otherwise starts a request with code 103
	 * through PermissionHelper and returns false, so calling it can itself start a request.
	 */
	private boolean CheckGetAccountPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean hasGetAccountPermission = ContextCompat.checkSelfPermission(FreeWriterIme.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
			if(!hasGetAccountPermission)
			{
				PPLog.debugLog("Tester20180831", "沒有取得聯絡人/帳號的權限, 爭取授權中");
				PermissionHelper.requestPermissions(FreeWriterIme.this,
						new String[]{Manifest.permission.GET_ACCOUNTS},
						103,
						getString(R.string.buttonTitlePermissionGranted),
						getString(R.string.buttonTitlePermissionDenied),
						R.drawable.hw_notify,
						new String[]{String.format(getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(FreeWriterIme.this))});
				return false;
			}
		}
		return true;
	}

	/**
	 * Recomputes the lite flag from the license mode, then runs the full ValidChecker check or,
	 * inside the one-day window, posts the deferred ValidTimer check and returns true.
	 */
	private boolean checkValid(Handler handler) {
		PPLog.debugLog(TAG, "mLastCheckTime = " + mLastCheckTime);
		PPLog.debugLog(TAG, "Const.isLiteVersion = " + Const.isLiteVersion);

		boolean isLiteVersion = Utility.isLiteVersion(FreeWriterIme.this);
		int activeLicenseMode = Settings.getActiveLicenseMode(FreeWriterIme.this);

		// Paid means active mode 4 or 1, or a non-lite build; a lite build with mode 0 gives
		// isPaid false and sets Const.isLiteVersion true.
		boolean isPaid = (activeLicenseMode == 4 ||
				activeLicenseMode == 1) ||
				!isLiteVersion; // 若是付錢的版本, 永遠都是true

		PPLog.debugLog(TAG, "isPaid = " + isPaid);
		Const.isLiteVersion = !isPaid;

		if( mValidTimer == null){
			mValidTimer = new ValidTimer();
		}

		if(mLastCheckTime == 0) {
			return ValidChecker.isValid(FreeWriterIme.this , handler);
		} else {
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; within it the check is deferred 500
			// ms, replacing any pending one, and the time is refreshed.
			if( System.currentTimeMillis() - mLastCheckTime < 24 * 60 * 60 * 1000 ){
				mValidTimer.removeCallbacks(mValidTimer);
				mValidTimer.postDelayed(mValidTimer, 500);
				mLastCheckTime = System.currentTimeMillis();
				return true;
			} else {
				return ValidChecker.isValid(FreeWriterIme.this , handler);
			}
        }

	}
}
