/*
 * Checks the static ProgressDialog calls across two activities in one ordered sequence. A waiting
 * dialog is shown first, then another activity's message dialog replaces it. The replacing dialog
 * is then closed from a background thread, and finally a finishing activity gets no new dialog.
 * Each step depends on the dialog left over from the step before.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsaro.mdc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    /**
     * Idles the main looper so posted show or dismiss work has run, then returns Robolectric's
     * most recent dialog.
     */
    private static Dialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of the progress_dialog_message view, so the layout is expected to hold a
     * TextView with that id.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.progress_dialog_message)).getText().toString();
    }

    @Test
    public void oneProgressDialogAtATimeUntilDismissed() throws Exception {
        AppCompatActivity signIn = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        ProgressDialog.showWaitingDialog(signIn);
        Dialog waiting = shown();
        assertTrue(waiting.isShowing());
        // The waiting dialog must not be cancelable, as Robolectric's shadow reports.
        assertFalse(shadowOf(waiting).isCancelable());

        // Another screen: its own dialog replaces the first one
        ProgressDialog.showWaitingDialogMessage(main, "Updating");
        Dialog updating = shown();
        assertFalse(waiting.isShowing());
        assertTrue(updating.isShowing());
        assertEquals("Updating", message(updating));

        // Closed from a background thread, as the sync callbacks do
        Thread worker = new Thread(ProgressDialog::dismissDialogs);
        worker.start();
        worker.join();
        // Idling is needed so that any work dismissDialogs posted to the main thread runs before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updating.isShowing());

        // A closing screen gets none
        main.finish();
        ProgressDialog.showWaitingDialog(main);
        // assertSame shows no new dialog was created, because the latest is still the dismissed
        // "Updating" one.
        assertSame(updating, shown());
    }
}
