package com.belsaro.mdc.android.gui.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.KeyboardUtils;
import com.belsaro.android.materialdialogs.dialog.CustomDialogBuilder;
import com.belsaro.android.materialdialogs.dialog.MaterialSimpleListAdapter;
import com.belsaro.android.materialdialogs.dialog.MaterialSimpleListItem;
import com.belsaro.gchat.GChat;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppGChat;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.FrmAdminAccess;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.FilePickerHelper;
import com.belsaro.mdc.android.gui.helper.LocalizationHelper;
import com.belsaro.mdc.android.gui.helper.StatusBarHelper;
import com.belsaro.mdc.android.gui.support.MdcToolbarAndSidebarManager;
import com.belsaro.mdc.android.support.os.OSUiThread;
import com.belsaro.mdc.android.support.platform.Platform;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class MdcBaseActivity extends AppCompatActivity implements AppConfig.ParamsKeys {
	public static final String TAG = "MDC_BASE_ACTIVITY";

	/**
	 * These values match ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, PORTRAIT and SENSOR, not
	 * Configuration.ORIENTATION_*. They suit forceOrientation but not comparison with
	 * mOrientation.
	 */
	public final static int ORIENTATION_LANDSCAPE = 0;
	public final static int ORIENTATION_PORTRAIT  = 1;
	public final static int ORIENTATION_SENSOR    = 4;

	// Bundle saved instance key
	private static final String KEY_SAVED_INSTANCE = "si";

	// Callback alle quali rispondo
	private HashMap<Integer, RequestPermissionCallback> mPermissionCallbackList;

	// Callback per la gestione dei risultati relativi al blutooth
	public interface EnableBluetoothCallback {
		/**
		 * These codes are mapped to messages by showBluetoothErrorMessage.
		 */
		int ERR_PERMISSION = 1;
		int ERR_BT_OFF = 2;
		int ERR_BT_NOT_AVAILABLE = 3;
		/**
		 * Evento lanciato quando il bluetooth è stato abilitato
		 */
		void onBluetoothEnabled();
		/**
		 * Evento lanciato quando non è stato possibile abilitare il bluetooth
		 */
		void onBluetoothEnableError(int errorCode);
	}

	// Callback per la creazione di un intent relativo alla foto
	public interface TakeOrPickPhotoCallback {
		/**
		 * Called only with a non-null bitmap.
		 */
		void onPhoto(Bitmap bmp);
	}

	// Callback per la richiesta di permessi
	private HashMap<String, Integer> mPermissionRequestCount;
	private int mPermissionRequestCode = 0;
	/**
	 * Exactly one of the two methods is called per request code.
	 */
	public interface RequestPermissionCallback {
		void onPermissionGranted(int requestCode);
		void onPermissionDenied(int requestCode);
	}

	// Titolo dei message dialog
	protected String mDialogTitle = "";

	// Gestione della toolbar e sidebar
	private MdcToolbarAndSidebarManager mMdcToolbarAndSidebarManager = null;

	// Numero di volte che sono stato in onResume
	private int mResumeCount = 0;
	// Sei entrato da un saved instance
	private boolean mFromSavedInstace = false;
	// Orientamento schermo
	private int mOrientation = ORIENTATION_LANDSCAPE;


	// Launcher per le chiamate
	private final MdcActivityResultLauncher mGenericActivityResultLauncher;
	private final MdcActivityResultLauncher mBtEnableActivityResultLauncher;
	private final MdcActivityResultLauncher mTakePictureActivityResultLauncher;
	private final MdcActivityResultLauncher mPickPhotoActivityResultLauncher;


	/**
	 * Each flow gets its own launcher, so setting the callback for one flow (generic form,
	 * Bluetooth, camera, gallery) does not touch the others.
	 */
	public MdcBaseActivity() {
		mGenericActivityResultLauncher = new MdcActivityResultLauncher(this);
		mBtEnableActivityResultLauncher = new MdcActivityResultLauncher(this);
		mTakePictureActivityResultLauncher = new MdcActivityResultLauncher(this);
		mPickPhotoActivityResultLauncher = new MdcActivityResultLauncher(this);
	}

    /**
     * Inizializzo l'activity
     */
    protected void initWindows() {
        Window window = getWindow();
        // setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, and it needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. That is why the flags are cleared and added before
        // the colour is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // LAYOUT_FULLSCREEN lets content draw under the status bar, which the transparent colour
        // below then shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		Logger.d(TAG, "setBackgroundColor initWindows : {}", Color.TRANSPARENT);
	}
	// onCreate
	protected void onCreate(Bundle savedInstanceState, int screenPadding) {
		// Visualizzo la finestra sulla home con un padding
		if (screenPadding > 0) {
			setViewAsPopup(screenPadding);
		}
		Logger.d(TAG, "onCreate screenPadding({}) {}", screenPadding, getLocalClassName());
		// The popup sizing is applied before the normal onCreate path runs.
		onCreate(savedInstanceState);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Prendo l'informazione se mi trovo o meno su una recreate
		mFromSavedInstace = false;
		// savedInstanceState is null on a fresh launch. The flag is true only when
		// onSaveInstanceState of a previous instance stored it.
		if (savedInstanceState != null) {
			mFromSavedInstace = savedInstanceState.getBoolean(KEY_SAVED_INSTANCE);
		}
		Logger.d(TAG, "onCreate {}, from saved instance {}", getLocalClassName(), mFromSavedInstace);

		// Verifico se il device è rooted
		checkIfDeviceRooted();
		checkDisableScreenCapture();

		// The counters and callback maps are rebuilt per instance. Permission callbacks registered
		// by a previous instance are not carried over.
		mResumeCount = 0;
		mPermissionRequestCount = new HashMap<>();
		mPermissionCallbackList = new HashMap<>();

		// Schermo sempre acceso se richiesto dalla configurazione
		if (AppConfig.getInstance().getIntValue("guicustomdisplayalwayson") != 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// setGuiCustomization sets mDialogTitle and the status bar style. setDefaultTitle follows,
		// before the toolbar exists, so the title is only stored by super until setContentView
		// runs.
		setGuiCustomization();
		setDefaultTitle();
		initWindows();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Logger.d(TAG, "onStart {}", getLocalClassName());
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.d(TAG, "onRestart {}", getLocalClassName());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The counter is reset only in onCreate, so it counts resumes of this instance.
		mResumeCount++;
		Logger.d(TAG, "onResume {}, resumeCount {}", getLocalClassName(), mResumeCount);

		// Applico la customization grafica
		setGuiCustomization();

		// Colore della status bar
		if (getMdcToolbarAndSidebar() != null) {
			getMdcToolbarAndSidebar().updateStatusBarColor();
		}

		// Gestisco il controllo di rotazione fra portrait e landscape
		mOrientation = getResources().getConfiguration().orientation;
	}
	@Override
	protected void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause {}", getLocalClassName());
	}
	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(TAG, "onStop {}", getLocalClassName());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Chiudo eventuali progress dialog presenti in memoria
		ProgressDialog.dismissDialogs();
	}

	/** Permette di gestire la rotazione dello schermo */
	@Override public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Gestisco l'evento quando lo schermo cambia l'orientamento da landscape a portrait
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;
			onLayoutChanged();
		}
	}
    @Override protected void onSaveInstanceState(Bundle outState) {
        // The flag is written before super so it ends up in the saved bundle read back in
        // onCreate.
        outState.putBoolean(KEY_SAVED_INSTANCE, true);
        super.onSaveInstanceState(outState);
		Logger.d(TAG, "onSaveInstanceState {}", getLocalClassName());
    }

	//####################################################
	//######## LANG MANAGEMENT
	//####################################################
	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate. ViewPump wraps the base context first, and the
		// forced language is applied on top of that wrapper.
		if (AppLang.getInstance().isOverrideDefaultLang()) {
			String newLanguage = AppLang.getInstance().getLang();
			super.attachBaseContext(LocalizationHelper.applyLanguageContext(ViewPumpContextWrapper.wrap(base), newLanguage));
			Logger.d(TAG, "force app language: {}", newLanguage);
		}
		else {
			super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
		}
	}


	/** Permette di segnalare se questa è la prima chiamata a onResume */
	protected boolean isFirstResumed() {
		// True only on the first onResume of this instance; from the second resume on it is false.
		return mResumeCount == 1;
	}

	protected boolean isRecreated() {
		return mFromSavedInstace;
	}

	private void checkDisableScreenCapture() {
	}


	/** Permette di gestire il metodo di set FLAG */
	protected void setWindowFlag(final int bits, boolean on) {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		if (on) {
			layoutParams.flags |= bits;
		} else {
			layoutParams.flags &= ~bits;
		}
		window.setAttributes(layoutParams);
	}

	/**
	 * Returns 0 below Android 11 or on any exception. Window bounds right and bottom serve as
	 * width and height in pixels. Example: 1080 x 1920 at 480 dpi gives 2.25 and 4.0, and
	 * sqrt(5.0625 + 16) is about 4.59.
	 */
	protected double getScreenInches() {
		double x = 0, y = 0;
		double inches = 0;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Configuration configuration = getResources().getConfiguration();

				final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
				Rect windowBounds = metrics.getBounds();

				x = windowBounds.right / (double) configuration.densityDpi;
				y = windowBounds.bottom / (double) configuration.densityDpi;

				inches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			}
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
		}

		Logger.d(TAG, "getDisplaySize: {}", inches);
		return inches;
	}


	//####################################################
	//######## UTILS
	//####################################################

	/** Permette di chiudere la tastiera virtuale */
	protected void closeKeyboard() {
		OSUiThread.run(() -> KeyboardUtils.hideKeyboard(MdcBaseActivity.this, getWindow().getCurrentFocus()));
	}

	// Accetta sia l'orientamento di Configuration sia la rotazione in gradi
	protected boolean iScreenOrientationLandscape(int rotation) {
		return
			rotation == Configuration.ORIENTATION_LANDSCAPE ||
			rotation == 90 ||
			rotation == 270;
	}

	// Accetta sia l'orientamento di Configuration sia la rotazione in gradi
	protected boolean iScreenOrientationPortrait(int rotation) {
		return
			rotation == Configuration.ORIENTATION_PORTRAIT ||
			rotation == 0 ||
			rotation == 180;
	}

	/**
	 * Permissions missing from the map add nothing, so an empty array or unknown permissions give
	 * 0.
	 */
	protected int getPermissionsRequestedCount(String[] permissions) {
		int count = 0;
		for (String permission : permissions) {
			if (mPermissionRequestCount.containsKey(permission)) {
				count += mPermissionRequestCount.get(permission);
			}
		}
		return count;
	}

	/** Permette di verificare se mostrare la schermata di richiesta admin password */
	protected void checkToShowAdminAccessForm() {
		// Se serve mostro la scherma di richiesta password
		try {
			App app = App.getInstance();
			// The flag is cleared before the form starts, so one request opens the admin form only
			// once. NEW_TASK is set on the intent.
			if (app.isRequiredAdminAccess()) {
				// la setto a false
				app.setRequiredAdminAccess(false);
				// Apro la form
				Intent intent = new Intent(this, FrmAdminAccess.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * Permette di bloccare o sbloccare la rotazione dello schermo
	 */
	protected void lockDeviceRotation(boolean lock) {
		if (lock) {
			// Locking keeps the current orientation but uses the sensor variant, so a 180 degree
			// flip is still followed.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		else {
			// Unlocking also clears FLAG_NOT_TOUCHABLE before handing orientation back to the user
			// setting.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
	}


	//####################################################
	//######## ANDROID GUI OVERRIDE
	//####################################################

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void setTitle(CharSequence title) {
		super.setTitle(title);

		// Modifico la toolbar se è già inizializzata
		if (getMdcToolbarAndSidebar() != null) {
			getMdcToolbarAndSidebar().setToolbarTitle(title);
		}
	}
	@Override public void setTitle(int titleId) {
		String title = getResources().getString(titleId);
		setTitle(title);
	}

	public void setFrmResult(int resultCode, Intent returnIntent) {
		// A null intent is replaced with an empty one, so the caller's result callback never
		// receives a null intent from here.
		if (returnIntent == null) {
			returnIntent = new Intent();
		}
		setResult(resultCode, returnIntent);
	}

	@Override
	public void finish() {
		OSUiThread.run(() -> super.finish());
	}

	public void forceOrientation(int forceOrientation) {
		OSUiThread.run(() -> super.setRequestedOrientation(forceOrientation));
	}


	//####################################################
	//######## TOOLBAR MANAGER
	//####################################################

	@Override public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Applico il colore accent al contenuto
		try {
			// The first child of android.R.id.content is the inflated layout. Failures are ignored
			// so toolbar init below still runs.
			ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
			rootView = (ViewGroup) rootView.getChildAt(0);
			AppGuiCustomization.getInstance().applyAccentColor(rootView);
		}
		catch (Exception ex) {
		}

		// Init toolbar
		initMdcToolbar();
		// Customization is applied again after the toolbar exists so the toolbar gets the primary
		// colour and title.
		setGuiCustomization();
	}
	@Override public void setContentView(View view) {
		// Accent colour is applied to the view before it is attached, unlike the layout-id
		// variant, which applies it after inflation.
		AppGuiCustomization.getInstance().applyAccentColor(view);
		super.setContentView(view);
		initMdcToolbar();
		setGuiCustomization();
	}
	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		AppGuiCustomization.getInstance().applyAccentColor(view);
		super.setContentView(view, params);
		initMdcToolbar();
		setGuiCustomization();
	}


	public MdcToolbarAndSidebarManager getMdcToolbarAndSidebar() {
		return mMdcToolbarAndSidebarManager;
	}

	public View getRootView() {
		View rootView = null;
		try {
			// Returns null when the content has no child or the child is not a ViewGroup; the cast
			// failure is caught.
			ViewGroup groupView = (ViewGroup) findViewById(android.R.id.content);
			rootView = (ViewGroup) groupView.getChildAt(0);
		}
		catch (Exception ex) {
		}
		return rootView;
	}


	//####################################################
	//######## GUI CUSTOMIZATION
	//####################################################

	/** Applico la customizzazione grafica */
	public void setGuiCustomization() {
		AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
		final String dialogTitle = getResources().getString(R.string.title_general_message_dialog);
		// The resource value APP_NAME is a marker that means the action bar title from the
		// customization is used as the dialog title.
		if (dialogTitle.equals("APP_NAME")) {
			mDialogTitle = appGuiCustomization.getActionBarTitle();
		} else {
			mDialogTitle = dialogTitle;
		}


		appGuiCustomization.applyPrimaryColor(MdcBaseActivity.this);

		// Gestisco il colore icona statusbar in base al colore primario
		if (ColorHelper.isColorDark(appGuiCustomization.getPrimaryColor(), 0.35)) {
			// Base toolbar color is dark. Make light status bar icons
			StatusBarHelper.setIconStyle(MdcBaseActivity.this, StatusBarHelper.StatusBarIconStyle.LIGHT);
		} else {
			// Make dark status bar icons
			StatusBarHelper.setIconStyle(MdcBaseActivity.this, StatusBarHelper.StatusBarIconStyle.DARK);
		}
	}


	//####################################################
	//######## DIALOGS
	//####################################################

	/** Permette di chiudere il progress dialog */
	public void closeProgressDialogs() {
		ProgressDialog.dismissDialogs();
	}

	/** Permette di mostrare un progress dialog */
	public void showProgressSyncDialog() {
		ProgressDialog.showSyncDialog(this);
	}

	/** Permette di mostrare un progress dialog bundle */
	public void showProgressSyncBundleDialog() {
	// display it
		ProgressDialog.showWaitingDialogMessage(MdcBaseActivity.this, getString(R.string.msg_sync_updating_bundle));
	}
	/**
	 * Permette semplicemente di mostrare un progress dialog
	 */
	public void showWaitingDialog() {
		ProgressDialog.showWaitingDialog(MdcBaseActivity.this);
	}

	public void showToast(int messageResId) {
		OSUiThread.run(() -> {
			try {
				// A missing resource is logged instead of thrown.
				showToast(getResources().getString(messageResId));
			}
			catch (Exception exToast) {
				Logger.e(exToast);
			}
		});
	}
	public void showToast(String message) {
		// The message is parsed as HTML and shown as plain text, so tags are dropped and entities
		// decoded.
		OSUiThread.run(() -> Toast.makeText(MdcBaseActivity.this, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString(), Toast.LENGTH_SHORT).show());
	}

	// 1- simple messagedialog
	public void showDialog(String message, String okButtonText) {
		showDialog(message, okButtonText, null, null, null);
	}
	public void showDialog(String dialogTitle, String generalMessage, String confirmButtonText) {
		showDialog(dialogTitle, generalMessage, confirmButtonText, "", "", 0, 0, null);
	}
	// 2- callback dialog per handling event
	public void showDialog(String dialogTitle, String messageText, MessageDialog.DialogCallback dialogListener) {
		showDialog(dialogTitle, messageText, null, null, dialogListener);
	}
	// 3- callback dialog per handling event
	public void showDialog(String dialogTitle, String messageText, String confirmButtonText, MessageDialog.DialogCallback dialogListener) {
		showDialog(dialogTitle, messageText, confirmButtonText, null, dialogListener);
	}
	// 4- callback dialog per handling event
	public void showDialog(String dialogTitle, String messageText, String confirmButtonText, String cancelButtonText, MessageDialog.DialogCallback dialogListener) {
		showDialog("", dialogTitle, messageText, confirmButtonText, cancelButtonText, 0, 0, dialogListener);
	}
	// Permette di mostrare un general dialog
	public void showDialog(String dialogTitle, String generalMessage, String confirmButtonText, String cancelButtonText, String neutralButtonText, int imageId, int imageColor, MessageDialog.DialogCallback callback) {
		// A blank or whitespace-only title becomes null, whereas showInputDialog turns the same
		// into an empty string.
		if (dialogTitle == null || dialogTitle.trim().length() <= 0) {
			dialogTitle = null;
		}
		MessageDialog.showDialog(MdcBaseActivity.this, dialogTitle, generalMessage, confirmButtonText, cancelButtonText, neutralButtonText, imageId, imageColor, callback);
	}


	public void showInputDialog(String dialogMessage, boolean isNumericKeyboard, String positiveButtonText, String negativeButtonText, MessageDialog.DialogCallback callback) {
		// -1 is passed for both the maximum and minimum input length.
		showInputDialog(dialogMessage, isNumericKeyboard, -1, -1, positiveButtonText, negativeButtonText, callback);
	}
	public void showInputDialog(String dialogMessage, boolean isNumericKeyboard, int maxEditLength, int minEditLength, String positiveButtonText, String negativeButtonText, MessageDialog.DialogCallback callback) {
		String dialogTitle = mDialogTitle;
		if (dialogTitle == null || dialogTitle.trim().length() <= 0) {
			dialogTitle = "";
		}
		MessageDialog.showInputDialog(MdcBaseActivity.this, dialogTitle, dialogMessage, isNumericKeyboard, maxEditLength, minEditLength, positiveButtonText, negativeButtonText, callback);
	}
	// Permette di chiudere l'applicazione
	public void closeAppWithoutMessage(boolean clearPreference) {
		// Clearing preferences also removes the task from recents; otherwise only the activities
		// of this task are finished.
		if (clearPreference) {
			// set the values to default
			AppConfig.getInstance().clear();
			finishAndRemoveTask();
		}
		else {
			finishAffinity();
		}
	}
	/* Permette di chiudere l'applicazione */
	public void closeAppWithMessage(boolean clearPreference, int messageId) {
		OSUiThread.run(() -> {
			CustomDialogBuilder builder = new CustomDialogBuilder(MdcBaseActivity.this);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(getString(R.string.app_name));
			builder.setContent(getString(messageId));
			// The dialog cannot be cancelled, so the OK button is the only way out and always
			// closes the app.
			builder.setCancelable(false);

			DialogInterface.OnClickListener actionHandler = (dialog, which) -> closeAppWithoutMessage(clearPreference);

			builder.setPositiveButton(getString(R.string.lbl_ok), actionHandler);
			builder.show();
		});

	}

	// Permette di riavviare l'applicazione
	public void restartAppWithDefaultMessage(boolean clearPreference) {
		restartAppWithMessage(clearPreference, R.string.msg_activation_dialog_restart_app_required);
	}
	public void restartAppWithDefaultMessage() {
		restartAppWithMessage(R.string.msg_activation_dialog_restart_app_required);
	}
	public void restartAppWithMessage(int messageId) {
		restartAppWithMessage(false, messageId);
	}
	public void restartAppWithMessage(boolean clearPreference, int messageId) {
		OSUiThread.run(() -> {
				CustomDialogBuilder builder = new CustomDialogBuilder(MdcBaseActivity.this);
				builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
				builder.setTitle(getString(R.string.app_name));
				builder.setContent(getString(messageId));
				// Not cancellable, so the only exit is OK, which always restarts.
				builder.setCancelable(false);

				DialogInterface.OnClickListener actionHandler = (dialog, which) -> _restartApp(clearPreference);

				builder.setPositiveButton(getString(R.string.lbl_ok), actionHandler);
				builder.show();
		});

	}
	/* Permette di riavviare l'applicazione */
	public void restartAppWithoutMessage(boolean clearPreference) {
		OSUiThread.run(() -> _restartApp(clearPreference));
	}
	/* Contiene la logica di riavvio */
	private void _restartApp(boolean clearPreference) {
		// Logica di riavvio applicazione
		new Handler(Looper.myLooper()).postDelayed(
				() -> startActivity(Intent.makeRestartActivityTask(new Intent(getPackageManager().getLaunchIntentForPackage(getPackageName())).getComponent())),
				0 );
		closeAppWithoutMessage(clearPreference);
	}


	//####################################################
	//######## BLUETOOTH
	//####################################################


	// Permette di abilitare il BT
	public void enableBluetooth(final boolean isLowEnergy, final EnableBluetoothCallback callback) {
		// Se ho una versione android inferiore alla 10 ( Q ) uso la COARSE_LOCATION
		final String ACCESS_FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
		final String ACCESS_COARSE_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;
		// Coarse location is requested only for classic Bluetooth below Android 10. Low energy
		// scanning, or any Android 10 and later, asks for fine location.
		final String permission = (isLowEnergy == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? ACCESS_COARSE_LOCATION : ACCESS_FINE_LOCATION;

		// Richiedo prima il permesso. N.B. in Android 6 e superiori è neccessario
		requestPermission(permission, new RequestPermissionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter == null) {
					callback.onBluetoothEnableError(EnableBluetoothCallback.ERR_BT_NOT_AVAILABLE);
				}
				else {
					// Se il BT è acceso
					if (bluetoothAdapter.isEnabled()) {
						callback.onBluetoothEnabled();
					}
					else {

						// The system enable dialog is launched only when BLUETOOTH_CONNECT is
						// held, a permission that exists from Android 12; without it the
						// permission error is reported.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(MdcBaseActivity.this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
							// Richiedo di abilitare il BT
							final MdcActivityResultLauncher.Callback resultCallback = (resultCode, resultIntent) -> {
								// Any result other than RESULT_OK, including the user declining,
								// is reported as ERR_BT_OFF.
								if (resultCode == RESULT_OK) {
									// Segnalo che il bluetooth è stato abilitato
									callback.onBluetoothEnabled();
								} else {
									callback.onBluetoothEnableError(EnableBluetoothCallback.ERR_BT_OFF);
								}
							};
							mBtEnableActivityResultLauncher.setCallback(resultCallback);

							// Richiedo di abilitare il mio device
							final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							mBtEnableActivityResultLauncher.launch(enableIntent);
						}
						else {
							callback.onBluetoothEnableError(EnableBluetoothCallback.ERR_PERMISSION);
						}
					}
				}
			}
			@Override
			public void onPermissionDenied(int requestCode) {
				callback.onBluetoothEnableError(EnableBluetoothCallback.ERR_PERMISSION);
			}
		});
	}

	// Permette di eseguire l'azione di chiamare una activity attraverso il suo identificativo classe
	public <T extends MdcBaseActivity> void showForm(final Class<T> clazz, final Bundle bundle, final MdcActivityResultLauncher.Callback mdcOnResultCallback) {
		Logger.d(TAG, "showForm {}", getFormId(clazz));

		// Creo l'intent
		final Intent intent = new Intent(MdcBaseActivity.this, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		showForm(intent, mdcOnResultCallback);
	}
	// Permette di eseguire l'azione di chiamare una activity attraverso un intent
	public void showForm(final Intent intent, final MdcActivityResultLauncher.Callback mdcOnResultCallback) {
		// The callback is set before launch so the result of this form reaches it.
		mGenericActivityResultLauncher.setCallback(mdcOnResultCallback);
		mGenericActivityResultLauncher.launch(intent);
	}

	//####
	//#### MDC Activity listener e analisi risultati callback
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		Logger.d(TAG, "onActivityResult");
	}

	//####
	//#### Permessi
	/**
	 * Listener ai callback esterni
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {

			// permessi OK
			boolean allPermissionsGranted = grantResults.length > 0;
			// A result counts as granted only when every entry is PERMISSION_GRANTED. An empty
			// grantResults array is a request the system cancelled: denied.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}

			// Preparo l'interfaccia per l'evento
			RequestPermissionCallback permissionCallback = getPermissionCallback(requestCode);
			// Each request code is answered at most once: the callback is removed after either
			// outcome. Codes with no registered callback are ignored, and exceptions thrown by
			// callbacks are swallowed by the catch below.
			if (permissionCallback != null) {
				if (allPermissionsGranted == true) {
					permissionCallback.onPermissionGranted(requestCode);
					removePermissionCallback(requestCode);
				}
				else {
					permissionCallback.onPermissionDenied(requestCode);
					removePermissionCallback(requestCode);
				}
			}
		}
		catch (Exception err) {
		}
	}

	/**
	 * Richiedo un singolo permesso
	 */
	public void requestPermission(String permission, RequestPermissionCallback callback) {
		requestPermissions(new String[]{permission}, callback);
	}

	/**
	 * Permette di richiedere il permesso con una callback dedicata
	 */
	public void requestPermissions(String[] permissions, RequestPermissionCallback callback) {
		// Prima di richiedere il permesso salvo la callback da fare richiamare di succeso o meno
		mPermissionRequestCode++;
		addPermissionCallback(mPermissionRequestCode, callback);

		// Verifico il permesso
		if (App.checkSelfPermission(MdcBaseActivity.this, permissions) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MdcBaseActivity.this, permissions, mPermissionRequestCode);
		}
		else {
			callback.onPermissionGranted(mPermissionRequestCode);
		}
	}

	public void takePhoto(TakeOrPickPhotoCallback callback) {
		takePhoto(false, callback);
	}
	/**
	 * Permette di eseguire l'azione di chiamare la fotocamera
	 */
	public void takePhoto(final boolean isSelfie, final TakeOrPickPhotoCallback callback) {
		// A camera permission denial does nothing.
		requestPermission(Manifest.permission.CAMERA, new RequestPermissionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				try {
					// Definisco il file della fotocamera su cui salvare il risultato
					File tmpFolder = new File(AppResources.getResourcesFolderPath(), "tmp");
					// The result of mkdirs is not checked; an already existing folder is the
					// normal case.
					tmpFolder.mkdirs();

					Uri outputFileUri = null;

					// Creo il file
					try {
						// Creo un file temporaneo
						String date = String.format("%o", System.currentTimeMillis());
						File tmpOutputImage = File.createTempFile(date, "_tmpPhoto.jpg",tmpFolder);

						// The authority string must match a FileProvider declared for this
						// package, or getUriForFile throws.
						outputFileUri = FileProvider.getUriForFile(MdcBaseActivity.this, "com.belsaro.mdc.android.gui.tignale.provider", tmpOutputImage);
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					// Gestisco i parametri della fotocamera
	                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// If the temp file could not be created, outputFileUri is null here.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					// Several vendor-specific extras are sent together because each camera app
					// reads its own key; unknown extras are ignored by the receiver.
					if (isSelfie == true) {
						intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
						intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
						intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
						intent.putExtra("camerafacing", "front");
						intent.putExtra("previous_mode", "front");
						intent.putExtra("default_camera",  "1");
						intent.putExtra("default_mode",    "com.huawei.camera2.mode.photo.PhotoMode");
					}

					final Uri finalOutputFileUri = outputFileUri;

	                // Prendo la risposta
					MdcActivityResultLauncher.Callback mdcOnResultCallback = (resultCode, resultIntent) -> {
						// A cancelled capture produces no callback and no message.
						if (resultCode == RESULT_OK) {
							try {
								// Creo l'oggetto immagine
								final Bitmap imageBitmap = FilePickerHelper.getOrientedBitmap(MdcBaseActivity.this, finalOutputFileUri);

								if (imageBitmap != null) {
									if (callback != null) {
										callback.onPhoto(imageBitmap);
									}
								}
								else {
									showToast("Elemento non selezionabile");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					mTakePictureActivityResultLauncher.setCallback(mdcOnResultCallback);
					mTakePictureActivityResultLauncher.launch(intent);
				}
				catch (Exception ex) {
					Logger.e(ex);
				}
			}

			@Override
			public void onPermissionDenied(int requestCode) {

			}
		});
	}

	/**
	 * Permette di ottenere la foto dalla galleria
	 */
	public void pickPhoto(final TakeOrPickPhotoCallback callback) {
		// The gallery flow runs only after READ_EXTERNAL_STORAGE is granted; a denial does
		// nothing.
		requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new RequestPermissionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				try {
					MdcActivityResultLauncher.Callback mdcOnResultCallback = (resultCode, resultIntent) -> {
						if (resultCode == RESULT_OK) {
							// Ottengo l'uri da cui prendere l'immagine dalla gallery
							final Uri imageFileUri = resultIntent.getData();
							try {
								// Creo l'oggetto immagine
								final Bitmap imageBitmap = FilePickerHelper.getOrientedBitmap(MdcBaseActivity.this, imageFileUri);

								if (imageBitmap != null) {
									if (callback != null) {
										callback.onPhoto(imageBitmap);
									}
								}
								else {
									showToast("Elemento non selezionabile");
								}
							}
							catch (Exception ex) {
								showToast("Elemento non selezionabile");
								ex.printStackTrace();
							}
						}
					};

					//Create an Intent with action as ACTION_GET_CONTENT
					final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

					//Sets the type as image/*. This ensures only components of type image are selected
					intent.setType("image/*");

					mPickPhotoActivityResultLauncher.setCallback(mdcOnResultCallback);
					mPickPhotoActivityResultLauncher.launch(intent);
				}
				catch (Exception ex) {
					Logger.e(ex);
				}
			}

			@Override
			public void onPermissionDenied(int requestCode) {

			}
		});
	}
	/**
	 * Permette di scegliere fra fotocamera e galleria per ottenere l'immagine
	 */
	public void takeOrPickPhoto(boolean isSelfie, TakeOrPickPhotoCallback callback) {
		try {
			// Item ids 100 and 101 tie the list entries below to these cases; any other id does
			// nothing.
			final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
				// Chiudo il dialog
				dialog.dismiss();
				// Elaboro la scelta
				final int selectedItemId = (int) item.getId();
				switch (selectedItemId) {
					case 100: // Fotocamera
						takePhoto(isSelfie, callback);
						break;
					case 101: // Galleria
						pickPhoto(callback);
						break;
				}
			});
			adapter.add(new MaterialSimpleListItem.Builder(MdcBaseActivity.this)
				.id(100)
				.content(getString(R.string.lbl_frm_model_choose_camera))
				.icon(R.drawable.ic_camera_grey)
				.backgroundColor(Color.WHITE)
				.build());
			adapter.add(new MaterialSimpleListItem.Builder(MdcBaseActivity.this)
				.id(101)
				.content(getString(R.string.lbl_frm_model_choose_gallery))
				.icon(R.drawable.ic_image_grey)
				.backgroundColor(Color.WHITE)
				.build());


			CustomDialogBuilder builder = new CustomDialogBuilder(MdcBaseActivity.this);
			builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
			builder.setTitle(getString(R.string.title_frm_model_chose_camera_or_gallery_dialog));
			builder.setCancelable(true);
			builder.adapter(adapter, null);
			builder.setNegativeButton(R.string.lbl_cancel, null);
			builder.show();
		}
		catch (Exception ex) {
			Logger.e(ex);
		}
	}



	public void showBluetoothErrorMessage(int btErrorCode) {
		// An unknown error code yields an empty message in the dialog.
		final String errMessage =
				(btErrorCode == EnableBluetoothCallback.ERR_PERMISSION) ? getString(R.string.msg_frm_model_err_bluetooth_permission) :
						(btErrorCode == EnableBluetoothCallback.ERR_BT_OFF) ? getString(R.string.msg_frm_model_bluetooth_is_off) :
								(btErrorCode == EnableBluetoothCallback.ERR_BT_NOT_AVAILABLE) ? getString(R.string.msg_frm_model_unsupported_bluetooth) : "";
		showDialog(errMessage, getString(R.string.lbl_ok));
	}

	//####################################################
	//######## GCHAT MANAGEMENT
	//####################################################

	public void gchatInit(String pushToken, GChat.InitCallback callback) {
		// The application context is passed so the chat library does not hold this activity.
		OSUiThread.run(() -> GChat.getInstance().init(this.getApplicationContext(), "com.belsaro.mdc.android.gui.FrmMdcApp",
				"https://services.gchat.example/api/v0",  AppGChat.getInstance().getSessionToken(), pushToken, "", false, new GChat.InitCallback() {
					@Override
					public void onInitialized() {
						callback.onInitialized();
						// The overlay prompt is shown only after the caller's callback, and only
						// when accessibility notifications are enabled and overlay drawing is not
						// yet allowed.
						if(GChat.getInstance().getConfig().isEnableAccessibilityNotification() && !canDrawOverlays()){
							showDialog(getString(R.string.msg_permission_overlay),
									getString(R.string.lbl_ok),
									getString(R.string.lbl_cancel), new MessageDialog.DialogCallback(){
										@Override
										public void onPositiveButton(String userText) {
											// The package: URI opens the overlay setting for this
											// app.
											Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
											startActivity(intentOverlay);
										}
									});
						}
					}
					@Override
					public void onException(Exception ex) {
						callback.onException(ex);
					}
				}
		));
	}


	public void gchatSyncContacts(GChat.SyncContactsCallback callback) {
		Logger.d(TAG, "gchatSyncContacts");
		GChat.getInstance().syncContacts(callback);
	}

	public void gchatActivityOnCreate(Intent intent, GChat.LaunchCallback callback) {
		Logger.d(TAG, "gchatActivityOnCreate intent: {}", intent);
		OSUiThread.run(() -> GChat.getInstance().activityOnCreate(MdcBaseActivity.this, intent, callback));
	}

	public void gchatActivityOnNewIntent(Intent intent, GChat.LaunchCallback callback) {
		Logger.d(TAG, "gchatActivityOnNewIntent");
		OSUiThread.run(() -> GChat.getInstance().activityOnNewIntent(MdcBaseActivity.this, intent, callback));
	}

	public void gchatStartContacts(GChat.LaunchCallback callback) {
		Logger.d(TAG, "gchatStartContacts");
		OSUiThread.run(() -> GChat.getInstance().launchContacts(this, callback));
	}

	public void gchat1o1Start(String user1, GChat.LaunchCallback callback) {
		Logger.d(TAG, "gchat1o1Start");
		OSUiThread.run(() -> GChat.getInstance().launchMessenger(this, user1, callback));
	}

	public void gchatGroupStart(int groupId, GChat.LaunchCallback callback) {
		OSUiThread.run(() -> GChat.getInstance().launchMessenger(this, groupId, callback));
	}

	public void gchatVoiceStart(String user, GChat.LaunchCallback callback) {
		OSUiThread.run(() -> GChat.getInstance().launchAudioCall(this, user, callback));
	}

	public void gchatVideoStart(String user, GChat.LaunchCallback callback) {
		OSUiThread.run(() -> GChat.getInstance().launchVideoCall(this, user, callback));
	}

	public void gchatGroupCallVideoStart(int groupId, GChat.LaunchCallback callback) {
		OSUiThread.run(() -> GChat.getInstance().launchVideoGroupCall(this, groupId, callback));
	}

	public void gchatUpdateProfileImage(String imagePath, GChat.UpdateProfileCallback callback) {
		GChat.getInstance().updateProfileImage(this, imagePath, callback);
	}

	//####
	//#### Permessi

	private boolean canDrawOverlays() {
		try {
			// Any exception is treated as overlay not allowed.
			return Settings.canDrawOverlays(this);
		}
		catch (Exception err) {
			Log.e(TAG, "canDrawOverlayViews", err);
			return false;
		}
	}


	/**
	 * 1) Registro la callback per la gestione del risultato della richiesta
	 */
	private void addPermissionCallback(int requestCode, RequestPermissionCallback callback) {
		mPermissionCallbackList.put(requestCode, callback);
	}
	/**
	 * 2) Recupero la callback associata al request code
	 */
	private RequestPermissionCallback getPermissionCallback(int requestCode) {
		return mPermissionCallbackList.get(requestCode);
	}
	/**
	 * 3) La callback viene eliminata dopo che sono andato a leggere il risultato
	 */
	private void removePermissionCallback(int requestCode) {
		mPermissionCallbackList.remove(requestCode);
	}


	// Permette di ottenere il nome della form
	private String getFormId(Class formClass) {
		String formID = null;
		// A null class gives a null form id.
		if (formClass != null) {
			formID = formClass.getSimpleName();
		}
		return formID;
	}
	/**
	 * Chiude l'activity se il device è rooted
	 */
	private void checkIfDeviceRooted() {
		// Verifico se il device è rooted
		if ( Platform.isRooted(this) ) {
			// The toast is shown before finish because this activity does not stay visible.
			Toast.makeText(this, "Unable to run application on a Root enabled device", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * Gestisco l'evento della rotazione dello schermo
	 */
	protected void onScreenOrientationChanged(int orientation) {
	}

	/**
	 * Imposto il valore di default di titolo per l'activity
	 */
	private void setDefaultTitle() {
		setTitle("");
		setTitle(AppGuiCustomization.getInstance().getActionBarTitle());
	}

	// Inizializzo il componente del menu toolbar
	private void initMdcToolbar() {
		// Inizializzo toolbar + sidebar
		mMdcToolbarAndSidebarManager = new MdcToolbarAndSidebarManager(MdcBaseActivity.this);
		mMdcToolbarAndSidebarManager.setSidebarLayoutListener(new MdcToolbarAndSidebarManager.DrawerCallback() {
			@Override
			public void onSlide(View drawerView, float slideOffset) {
				onSidebarSlide(slideOffset);
			}
			@Override
			public void onOpened(View drawerView) {
				onSidebarOpened();
			}
			@Override
			public void onClosed(View drawerView) {
				onSidebarClosed();
			}
		});
	}

	// slide delle sidebar 0 = chiuso, 1 =aperto. deve essere overrideato
	protected void onSidebarSlide(float slideOffset) {
	}
	// Metodo lanciato quando la sidebar viene aperta
	protected void onSidebarOpened() {
	}
	// Metodo lanciato quando la sidebar viene chiusa
	protected void onSidebarClosed() {
	}

	/** Permette di visualizzare la vista all'interno di un popup */
	private void setViewAsPopup(int screenPadding) {
	    // Dimensioni schermo
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The padding is subtracted once from each dimension. Example: a 1080 x 1920 screen with
		// padding 100 gives a 980 x 1820 window.
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		WindowManager.LayoutParams params = super.getWindow().getAttributes();
		// Dimensioni del popup ridotte del padding
		params.height = screenHeight-screenPadding;
		params.width = screenWidth-screenPadding;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		super.getWindow().setAttributes(params);

	}

	public void showSyncBundleToast() {

	}

	/**
	 * Called from onConfigurationChanged when the orientation value changes.
	 */
	public void onLayoutChanged() {

	}

	public void onToolbarHomeClick() {

	}

	// Segnalo se avviare o meno l'aggiornamento automatico dei dati
	protected abstract boolean isAutoSyncForm();
}
