/*
 * The setters only store values, and a field left at null or 0 means that part of the dialog is
 * left out. create() builds a new dialog from the values held at that moment, so it can be called
 * more than once. The list click and the accent colour are wired with lambdas that capture copies
 * of the fields. show() is create() followed by showing the result.
 */
package com.belsaro.android.materialdialogs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

/**
 * Collects a dialog's title, text or item list, buttons and accent colour, then creates it. The
 * accent colour goes to the buttons' text.
 */
public class CustomDialogBuilder {

    private final Context mContext;
    private String mTitle;
    private String mContent;
    /**
     * This is an Integer so that null can mean no accent colour, since any int is a valid colour.
     */
    private Integer mAccentColor;
    private boolean mCancelable = true;
    private String mPositiveText;
    private DialogInterface.OnClickListener mPositiveListener;
    /**
     * This is a string resource id, resolved in create(). The default of 0 means no negative
     * button.
     */
    private int mNegativeTextId;
    private DialogInterface.OnClickListener mNegativeListener;
    private MaterialSimpleListAdapter mAdapter;
    private DialogInterface.OnClickListener mListListener;

    public CustomDialogBuilder(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeTextId = textId;
        mNegativeListener = listener;
    }

    /**
     * Shows the adapter's items as the dialog's list. A click goes to the adapter's callback, then
     * to listener (when not null) with the item's position.
     */
    public void adapter(MaterialSimpleListAdapter adapter, DialogInterface.OnClickListener listener) {
        mAdapter = adapter;
        mListListener = listener;
    }

    public CustomDialog create() {
        // The dialog is final so the item-click and show listeners can refer to it.
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.setTitle(mTitle);
        // The title is set even when it is null, but the message is set only when content was
        // given.
        if (mContent != null) {
            dialog.setMessage(mContent);
        }
        dialog.setCancelable(mCancelable);
        if (mPositiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
        }
        if (mNegativeTextId != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(mNegativeTextId), mNegativeListener);
        }
        if (mAdapter != null) {
            // These locals freeze the adapter and listener, so calling adapter() on the builder
            // later does not change a dialog that was already created.
            final MaterialSimpleListAdapter adapter = mAdapter;
            final DialogInterface.OnClickListener listListener = mListListener;
            ListView list = new ListView(mContext);
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The adapter's callback runs before the optional listener, and both receive the
                // same position.
                adapter.onItemSelected(dialog, position);
                if (listListener != null) {
                    listListener.onClick(dialog, position);
                }
            });
            dialog.setView(list);
        }
        if (mAccentColor != null) {
            final int accentColor = mAccentColor;
            // AlertDialog builds its buttons only when the dialog is set up, so the colour is
            // applied in the show listener. A button that was never set gives null and is skipped.
            dialog.setOnShowListener(d -> {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(accentColor);
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Each call builds and shows a separate dialog.
     */
    public void show() {
        create().show();
    }
}
