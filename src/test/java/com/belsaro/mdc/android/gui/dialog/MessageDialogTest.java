package com.belsaro.mdc.android.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> mPositive = new ArrayList<>();

    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMessageShowsTheButtonsGivenAndOnlyConfirmCallsBack() {
        MessageDialog.showDialog(mActivity, null, "Log out?", "Yes", "No", "", 0, 0, userText -> mPositive.add("yes " + userText));
        AlertDialog dialog = shown();
        assertEquals("Log out?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(mPositive.isEmpty());

        // Without a confirm text the dialog still has "OK", and without cancel it cannot be dismissed
        MessageDialog.showDialog(mActivity, "Title", "Session expired", null, null, null, 0, 0, userText -> mPositive.add("ok " + userText));
        dialog = shown();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.lbl_ok), ok.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("ok null"), mPositive);

        // A null callback only closes the dialog
        MessageDialog.showDialog(mActivity, null, "Done", "OK", null, null, 0, 0, null);
        dialog = shown();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, mPositive.size());
    }

    @Test
    public void anInputDialogKeepsConfirmOffUntilEnoughIsTypedAndCapsTheLength() {
        MessageDialog.showInputDialog(mActivity, "", "PIN", true, 6, 4, "Confirm", "Cancel", userText -> mPositive.add(userText));
        AlertDialog dialog = shown();
        EditText input = dialog.findViewById(R.id.message_dialog_input);
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        assertFalse(confirm.isEnabled());
        input.setText("123");
        assertFalse(confirm.isEnabled());
        input.setText("12345678");
        assertEquals("123456", input.getText().toString());
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("123456"), mPositive);

        // No limits: confirm is on from the start and any text goes back
        MessageDialog.showInputDialog(mActivity, "", "Name", false, -1, -1, "OK", null, userText -> mPositive.add(userText));
        dialog = shown();
        assertFalse(shadowOf(dialog).isCancelable());
        input = dialog.findViewById(R.id.message_dialog_input);
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("123456", ""), mPositive);
    }

    @Test
    public void dialogsAskedFromAnotherThreadShowOnTheUiThreadAndNotOnAClosingScreen() throws Exception {
        Thread worker = new Thread(() -> MessageDialog.showDialog(mActivity, null, "Sync failed", "OK", null, null, 0, 0, null));
        worker.start();
        worker.join();
        assertNull(ShadowDialog.getLatestDialog());
        AlertDialog dialog = shown();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        mActivity.finish();
        MessageDialog.showDialog(mActivity, null, "Late", "OK", null, null, 0, 0, null);
        MessageDialog.showInputDialog(mActivity, "", "Late", false, -1, -1, "OK", null, null);
        assertSame(dialog, shown());
    }
}
