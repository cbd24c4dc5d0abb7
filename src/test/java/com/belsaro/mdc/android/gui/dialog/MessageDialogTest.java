/*
 * Checks, under Robolectric, how MessageDialog shows alert dialogs: which label the positive
 * button gets, what its callback receives, and when and where a dialog appears. Each test calls a
 * static show method and then reads the result through shown(). That helper runs the work queued
 * on the main looper first, so dialogs that are posted rather than shown at once become visible.
 * The positive callback appends to mPositive, so its contents show whether the button fired and
 * what user text it passed.
 */
package com.belsaro.mdc.android.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belsaro.mdc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity and an
     * empty mPositive.
     */
    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> mPositive = new ArrayList<>();

    /**
     * Idling first runs any show calls posted to the main thread. The cast assumes MessageDialog
     * builds an appcompat AlertDialog. If nothing new was shown, it returns the same dialog as
     * before.
     */
    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutAConfirmTextTheDialogStillHasOk() {
        // The confirm text is null, yet the button must still read R.string.lbl_ok. The callback
        // receives null user text, recorded as "ok null".
        MessageDialog.showDialog(mActivity, "Title", "Session expired", null, null, null, 0, 0, userText -> mPositive.add("ok " + userText));
        AlertDialog dialog = shown();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.lbl_ok), ok.getText().toString());
        ok.performClick();
        // Idles again so that any dismissal queued by the click has run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("ok null"), mPositive);
    }

    @Test
    public void dialogsAskedFromAnotherThreadShowOnTheUiThreadAndNotOnAClosingScreen() throws Exception {
        Thread worker = new Thread(() -> MessageDialog.showDialog(mActivity, null, "Sync failed", "OK", null, null, 0, 0, null));
        worker.start();
        worker.join();
        // The worker has finished, yet no dialog exists until the main looper is idled, so the
        // show call was posted rather than run on the worker.
        assertNull(ShadowDialog.getLatestDialog());
        AlertDialog dialog = shown();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Once the activity is finishing, neither show call may create a dialog, so shown() still
        // returns the dismissed one.
        mActivity.finish();
        MessageDialog.showDialog(mActivity, null, "Late", "OK", null, null, 0, 0, null);
        MessageDialog.showInputDialog(mActivity, "", "Late", false, -1, -1, "OK", null, null);
        assertSame(dialog, shown());
    }
}
