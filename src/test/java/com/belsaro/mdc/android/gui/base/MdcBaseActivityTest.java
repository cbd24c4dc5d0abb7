/*
 * Checks, with Robolectric, the shared services of MdcBaseActivity through a minimal subclass:
 * toolbar title and colours from AppConfig, the rooted-device check, message, input and progress
 * dialogs, toasts, permission requests, taking or picking a photo, turning Bluetooth on,
 * restarting or closing the app, and starting the chat. Callbacks append short strings to one
 * list, and each test compares that list with the expected order. Permission answers are fed back
 * by hand through the activity's result dispatch, and the request codes they carry are read from
 * the last request made.
 */
package com.belsaro.mdc.android.gui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsaro.gchat.GChat;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppGChat;
import com.belsaro.mdc.android.app.TestBackend;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MdcBaseActivityTest {

    /** The smallest screen: a toolbar and a sidebar, laid out as the app's screens do */
    public static class Screen extends MdcBaseActivity {
        /**
         * Records each time the base class reports the sidebar opened.
         */
        final List<String> sidebar = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The drawer, toolbar and sidebar get the ids the base class looks them up by; the
            // sidebar is a FrameLayout with START gravity, so the drawer treats it as its sliding
            // panel.
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.setId(R.id.mdc_drawer_layout);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.mdc_toolbar);
            drawer.addView(toolbar);
            drawer.addView(new FrameLayout(this), new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            setContentView(drawer);
        }

        @Override
        protected boolean isAutoSyncForm() {
            return false;
        }

        @Override
        protected void onSidebarOpened() {
            sidebar.add("opened");
        }
    }

    /**
     * JUnit builds a new test object for each test, so the log starts empty every time.
     */
    private final List<String> mLog = new ArrayList<>();
    /**
     * Logs the request code with the outcome, so the permission test can check which request was
     * answered and in what order.
     */
    private final MdcBaseActivity.RequestPermissionCallback mPermissionLog = new MdcBaseActivity.RequestPermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            mLog.add("granted " + requestCode);
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            mLog.add("denied " + requestCode);
        }
    };
    /**
     * The error code is logged, so the Bluetooth test can tell its failures apart.
     */
    private final MdcBaseActivity.EnableBluetoothCallback mBluetoothLog = new MdcBaseActivity.EnableBluetoothCallback() {
        @Override
        public void onBluetoothEnabled() {
            mLog.add("bt on");
        }

        @Override
        public void onBluetoothEnableError(int errorCode) {
            mLog.add("bt error " + errorCode);
        }
    };

    private static Screen screen() {
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    private static void grant(Activity activity, String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private static AlertDialog shownDialog() {
        // Runs the main looper, so a dialog whose show was posted is on screen, then casts the
        // latest one to the AppCompat class; a platform dialog would throw here.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Presses a button of an app dialog (AppCompat) or of a builder dialog (platform) */
    private static void click(Dialog dialog, int which) {
        // The AppCompat and platform AlertDialog classes do not share getButton, so each is cast
        // on its own; the looper then runs so the click's effects are done.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers a permission request as the system does */
    private static void answer(Activity activity, int requestCode, int... grantResults) {
        // Builds the result intent that a permission request returns, with the names from the last
        // request and the given results, and dispatches it under the request-permissions key, so
        // it reaches the activity's permission result handling. The request code must match the
        // one sent.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private static int lastRequest(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    /** The list entry of the photo chooser with the given text */
    private static void choose(String item) {
        // Checks every entry of the latest platform list dialog and clicks the one whose text
        // matches; it then expects the chooser to have closed.
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(chooser).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        assertFalse(chooser.isShowing());
    }

    private static void writeJpeg(OutputStream out) throws Exception {
        try (OutputStream stream = out) {
            // Writes a 40 by 20 bitmap as a JPEG at quality 90 and closes the stream it was given.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /**
     * Title and toolbar colour come from AppConfig. The colour fills both the toolbar and the
     * status bar with full alpha. A dark colour leaves the light-status-bar flag clear, while a
     * light one set during a pause and resume turns it on.
     */
    @Test
    public void theToolbarShowsTheCustomizedTitleAndColoursAndOpensTheSidebar() {
        AppConfig.getInstance().setValue("guicustomactionbartitle", "Field Service");
        AppConfig.getInstance().setValue("guicustomactionbarcolor", "#102030");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        Toolbar toolbar = screen.findViewById(R.id.mdc_toolbar);

        assertEquals("Field Service", toolbar.getTitle().toString());
        assertEquals(0xFF102030, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFF102030, screen.getWindow().getStatusBarColor());
        int lightBar = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        assertEquals(0, screen.getWindow().getInsetsController().getSystemBarsAppearance() & lightBar);

        screen.setTitle("Orders");
        assertEquals("Orders", toolbar.getTitle().toString());

        // A colour changed while the screen was away is applied when it comes back
        AppConfig.getInstance().setValue("guicustomactionbarcolor", "#F0F0F0");
        controller.pause().resume();
        assertEquals(0xFFF0F0F0, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(lightBar, screen.getWindow().getInsetsController().getSystemBarsAppearance() & lightBar);

        // The home item opens the sidebar only once the indicator is shown; the subclass then logs
        // "opened".
        screen.getMdcToolbarAndSidebar().showToolbarSidebarIndicator();
        assertTrue(screen.getMdcToolbarAndSidebar().onToolbarOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(List.of("opened"), screen.sidebar);
    }

    @Test
    public void aRootedDeviceClosesTheScreen() {
        // Build tags containing "test-keys" make the screen finish during create, with a toast
        // that names the reason.
        ShadowBuild.setTags("release-keys,test-keys");
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        assertTrue(screen.isFinishing());
        assertEquals("Unable to run application on a Root enabled device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsShowTheMessageAndButtonsGivenAndOnlyConfirmCallsBack() {
        Screen screen = screen();
        // Two buttons: the dialog has no title, can be cancelled, and the negative button closes
        // it without calling back. One button: it cannot be cancelled, and confirm calls back.
        // Only "ok" reaches the log.
        screen.showDialog("Log out?", "Yes", "No", userText -> mLog.add("yes"));
        AlertDialog dialog = shownDialog();
        assertEquals("Log out?", text(dialog, android.R.id.message));
        assertEquals("", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        screen.showDialog("Sync failed", "OK", userText -> mLog.add("ok"));
        dialog = shownDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("ok"), mLog);

        screen.showDialog("Notice", "Saved", "OK");
        dialog = shownDialog();
        assertEquals("Notice", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Saved", text(dialog, android.R.id.message));
        // Without a callback confirm only closes it
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // A blank title is left out
        screen.showDialog("  ", "Saved", "OK", null, null, 0, 0, null);
        assertEquals("", text(shownDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void toastsShowPlainText() {
        Screen screen = screen();
        // HTML in the toast text is turned into plain text, tags dropped and the entity decoded:
        // "<b>Saved</b> &amp; sent" shows as "Saved & sent".
        screen.showToast("<b>Saved</b> &amp; sent");
        assertEquals("Saved & sent", ShadowToast.getTextOfLatestToast());
        screen.showToast(R.string.lbl_ok);
        assertEquals(screen.getString(R.string.lbl_ok), ShadowToast.getTextOfLatestToast());
        // An unknown text is logged, not shown
        screen.showToast(0x7f0fffff);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void progressDialogsShowTheirMessageAndCloseWithTheScreen() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // The waiting and bundle dialogs each show their own message; closeProgressDialogs closes
        // them once the looper runs.
        screen.showWaitingDialog();
        AlertDialog waiting = shownDialog();
        assertEquals(screen.getString(R.string.msg_progress_waiting), text(waiting, R.id.progress_dialog_message));
        screen.showProgressSyncBundleDialog();
        assertEquals(screen.getString(R.string.msg_sync_updating_bundle), text(shownDialog(), R.id.progress_dialog_message));
        screen.closeProgressDialogs();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());

        screen.showProgressSyncDialog();
        AlertDialog sync = shownDialog();
        assertEquals(screen.getString(R.string.msg_progress_sync), text(sync, R.id.progress_dialog_message));
        // A sync dialog still open when the screen is destroyed is closed with it.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sync.isShowing());
    }

    @Test
    public void theInputDialogHasTheAppTitleAndHandsBackWhatIsTyped() {
        Screen screen = screen();
        // The plain form takes text input under the app name as title and hands back exactly what
        // was typed.
        screen.showInputDialog("Your name", false, "OK", "Cancel", userText -> mLog.add(userText));
        AlertDialog dialog = shownDialog();
        assertEquals(screen.getString(R.string.app_name), text(dialog, androidx.appcompat.R.id.alertTitle));
        EditText input = dialog.findViewById(R.id.message_dialog_input);
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        input.setText("Anna");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Anna"), mLog);

        // Confirm stays off until the shortest length is typed; the longest caps the text
        screen.showInputDialog("PIN", true, 6, 4, "Confirm", null, userText -> mLog.add(userText));
        dialog = shownDialog();
        input = dialog.findViewById(R.id.message_dialog_input);
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        assertFalse(confirm.isEnabled());
        input.setText("12345678");
        assertTrue(confirm.isEnabled());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Anna", "123456"), mLog);
    }

    @Test
    public void eachPermissionRequestIsAnsweredOnce() {
        Screen screen = screen();
        grant(screen, Manifest.permission.CAMERA);
        // CAMERA is already granted, so no system request is made, yet the callback is told
        // "granted" with request code 1. Codes go up by one with each call: the pair gets 2, the
        // coarse request 3 and the last request 4.
        screen.requestPermission(Manifest.permission.CAMERA, mPermissionLog);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        String[] cameraAndLocation = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        screen.requestPermissions(cameraAndLocation, mPermissionLog);
        assertEquals(2, lastRequest(screen));
        assertEquals(List.of(cameraAndLocation), List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // The system cancels a request made while another one is open: it comes back with no results
        screen.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mPermissionLog);
        answer(screen, 2, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        answer(screen, 2, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        screen.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, mPermissionLog);
        answer(screen, 4, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted 1", "denied 3", "denied 2", "granted 4"), mLog);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraComesBackThroughTheFileProvider() throws Exception {
        // Called with null before the screen is built, ahead of the file provider URI used further
        // down.
        TestBackend.fileProviderRoots(null);
        Screen screen = screen();
        MdcBaseActivity.TakeOrPickPhotoCallback photos = bmp -> mLog.add(bmp.getWidth() + "x" + bmp.getHeight());
        screen.takeOrPickPhoto(true, photos);
        assertEquals(screen.getString(R.string.title_frm_model_chose_camera_or_gallery_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Choosing the camera asks for CAMERA first; denied, nothing is started.
        choose(screen.getString(R.string.lbl_frm_model_choose_camera));
        // Without the camera permission nothing starts
        shadowOf(screen).clearNextStartedActivities();
        answer(screen, lastRequest(screen), PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(screen).peekNextStartedActivity());

        grant(screen, Manifest.permission.CAMERA);
        screen.takeOrPickPhoto(true, photos);
        choose(screen.getString(R.string.lbl_frm_model_choose_camera));
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Passing true to takeOrPickPhoto puts the front-lens extra on the capture intent;
        // takePhoto further down leaves it off.
        assertEquals(1, capture.getIntExtra("android.intent.extras.LENS_FACING_FRONT", 0));
        // The photo is written through a content URI of the app's file provider, given to the
        // camera as the output.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belsaro.mdc.android.gui.tignale.provider", output.getAuthority());
        // The camera app writes the photo where it is told
        writeJpeg(screen.getContentResolver().openOutputStream(output));
        // The result carries no data; the photo is read back from the output URI and decoded, so
        // the callback gets a 40 by 20 bitmap.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(List.of("40x20"), mLog);

        // A cancelled capture gives nothing
        screen.takePhoto(photos);
        capture = shadowOf(screen).getNextStartedActivity();
        assertFalse(capture.hasExtra("android.intent.extras.LENS_FACING_FRONT"));
        // A cancelled capture calls nothing, and the log stays at one entry.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(1, mLog.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedFromTheGalleryComesBackAndAnythingElseIsRefused() throws Exception {
        Screen screen = screen();
        grant(screen, Manifest.permission.READ_EXTERNAL_STORAGE);
        MdcBaseActivity.TakeOrPickPhotoCallback photos = bmp -> mLog.add(bmp.getWidth() + "x" + bmp.getHeight());
        screen.takeOrPickPhoto(false, photos);
        choose(screen.getString(R.string.lbl_frm_model_choose_gallery));
        // The gallery is asked for any image type; a file URI returned as data is decoded and
        // handed to the callback.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        writeJpeg(new FileOutputStream(photo));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(List.of("40x20"), mLog);

        screen.pickPhoto(photos);
        pick = shadowOf(screen).getNextStartedActivity();
        File notAPhoto = new File(screen.getCacheDir(), "notes.txt");
        FileUtils.writeStringToFile(notAPhoto, "not an image", "UTF-8");
        // A file that does not decode as an image gives no callback, only the toast.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPhoto)));
        assertEquals(1, mLog.size());
        assertEquals("Elemento non selezionabile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothIsTurnedOnOnRequestOrTheReasonIsReported() {
        Screen screen = screen();
        // The first call asks for fine location; denied, it logs error 1.
        screen.enableBluetooth(true, mBluetoothLog);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        answer(screen, lastRequest(screen), PackageManager.PERMISSION_DENIED);
        // Bluetooth off, and no right to ask the system to turn it on
        grant(screen, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.enableBluetooth(true, mBluetoothLog);

        // With location and connect granted and the adapter on, the call reports "bt on" straight
        // away.
        grant(screen, Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.enableBluetooth(true, mBluetoothLog);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Adapter off and false as the first argument: the system enable request starts. A cancel
        // logs error 2 and a later OK logs "bt on"; an adapter reported as unsupported logs error
        // 3.
        screen.enableBluetooth(false, mBluetoothLog);
        Intent enable = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        screen.enableBluetooth(false, mBluetoothLog);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        screen.enableBluetooth(false, mBluetoothLog);
        assertEquals(List.of("bt error 1", "bt error 1", "bt on", "bt error 2", "bt on", "bt error 3"), mLog);

        screen.showBluetoothErrorMessage(MdcBaseActivity.EnableBluetoothCallback.ERR_BT_NOT_AVAILABLE);
        // The not-available code picks the unsupported-Bluetooth message for the dialog.
        assertEquals(screen.getString(R.string.msg_frm_model_unsupported_bluetooth), text(shownDialog(), android.R.id.message));
    }

    @Test
    public void restartAndCloseEndTheAppAfterTheirMessage() {
        // The launcher screen, as the manifest names it
        ComponentName launcher = new ComponentName("com.belsaro.mdc.android", "com.belsaro.mdc.android.gui.FrmMdcApp");
        PackageManager packageManager = screen().getPackageManager();
        // The launcher activity and its MAIN and LAUNCHER filter are registered, so the restart
        // intent resolves to it.
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, main);
        AppConfig.getInstance().setValue("guicustomaccentcolor", "#C62828");
        AppConfig.getInstance().setValue("guicustomactionbartitle", "Field Service");

        Screen screen = screen();
        screen.restartAppWithDefaultMessage();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.msg_activation_dialog_restart_app_required), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The accent colour from AppConfig is applied to the positive button's text, with full
        // alpha.
        assertEquals(0xFFC62828, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming starts the launcher in a new, cleared task and finishes the screen; the title
        // setting is still there afterwards.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(screen.isFinishing());
        assertEquals("Field Service", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));

        screen = screen();
        // Closing with a message starts nothing and finishes the screen; afterwards the title
        // setting reads as empty, unlike after the restart.
        screen.closeAppWithMessage(true, R.string.msg_frm_model_bluetooth_is_off);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
    }

    @Test
    public void theChatStartsWithTheSessionAndPushTokensAndOpensWhatTheHelpersAskFor() throws Exception {
        GChat.InitCallback init = new GChat.InitCallback() {
            @Override public void onInitialized() { mLog.add("initialized"); }
            @Override public void onException(Exception ex) { mLog.add("init failed"); }
        };
        GChat.LaunchCallback launch = new GChat.LaunchCallback() {
            @Override public void onLaunched() { mLog.add("launched"); }
            @Override public void onLogout() { mLog.add("logout"); }
            @Override public void onException(Exception ex) { mLog.add("refused"); }
        };
        Screen screen = screen();
        // Logged out first, so the opening calls run with no session.
        AppGChat.getInstance().logout(screen);
        TestBackend backend = new TestBackend();
        try {
            // Without a session the chat does not start, and opens nothing.
            screen.gchatInit("push", init);
            screen.gchatStartContacts(launch);
            assertEquals(List.of("init failed", "refused"), mLog);

            // Signed in: the chat token from the back-end is the push token, as the main screen passes it.
            backend.signIn("guest", "guestguest");
            AtomicReference<String> token = new AtomicReference<>();
            // The token comes back through a callback, and await blocks until the reference holds
            // it, or "error" on failure.
            AppGChat.getInstance().getMesiboUserToken(new AppGChat.Callback() {
                @Override public void onSuccess(String t) { token.set(t); }
                @Override public void onError(Exception ex) { token.set("error"); }
            });
            // Turning on accessibility notifications is what leads to the overlay permission
            // dialog checked further down.
            GChat.getInstance().getConfig().setEnableAccessibilityNotification(true);
            screen.gchatInit(TestBackend.await(token), init);
            mLog.clear();
            screen.gchatStartContacts(launch);
            screen.gchat1o1Start("mario", launch);
            screen.gchatGroupStart(7, launch);
            screen.gchatVoiceStart("mario", launch);
            screen.gchatVideoStart("mario", launch);
            screen.gchatGroupCallVideoStart(7, launch);
            screen.gchatActivityOnCreate(new Intent().putExtra(GChat.EXTRA_MESSAGE_PARAMS, "mario"), launch);
            // Seven calls each report "launched": contacts, one-to-one, group, voice, video, group
            // video and the start from an intent.
            assertEquals(7, mLog.stream().filter("launched"::equals).count());

            // Chat notifications over other apps need the overlay permission: the user is asked for it.
            AlertDialog dialog = shownDialog();
            assertEquals(screen.getString(R.string.msg_permission_overlay), text(dialog, android.R.id.message));
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            // Confirming the dialog opens the system screen for the overlay permission.
            assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        } finally {
            // The chat configuration lives on a shared GChat instance, so the flag is turned off
            // again even if an assertion fails; the back-end is stopped in the same block.
            GChat.getInstance().getConfig().setEnableAccessibilityNotification(false);
            backend.stop();
        }
    }
}
