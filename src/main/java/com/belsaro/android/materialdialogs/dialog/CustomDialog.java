package com.belsaro.android.materialdialogs.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** The dialog that CustomDialogBuilder puts together; shown and dismissed as any dialog. */
public class CustomDialog extends AlertDialog {

    CustomDialog(Context context) {
        super(context);
    }
}
