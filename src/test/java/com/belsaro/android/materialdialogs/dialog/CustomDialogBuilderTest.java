package com.belsaro.android.materialdialogs.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogBuilderTest {

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void aListClickReportsTheItemIdAndAButtonItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long[] selected = {0};
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            dialog.dismiss();
            selected[0] = item.getId();
        });
        adapter.add(new MaterialSimpleListItem.Builder(activity).id(100).content("Camera")
                .icon(android.R.drawable.ic_menu_camera).backgroundColor(Color.WHITE).build());
        adapter.add(new MaterialSimpleListItem.Builder(activity).id(101).content("Gallery")
                .icon(android.R.drawable.ic_menu_gallery).backgroundColor(Color.WHITE).build());
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setAccentColor(Color.BLUE);
        builder.adapter(adapter, null);
        CustomDialog dialog = builder.create();
        dialog.show();
        ListView list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(101, selected[0]);
        assertFalse(dialog.isShowing());

        boolean[] clicked = {false};
        CustomDialogBuilder confirm = new CustomDialogBuilder(activity);
        confirm.setAccentColor(Color.BLUE);
        confirm.setTitle("App");
        confirm.setContent("Restart required");
        confirm.setCancelable(false);
        confirm.setPositiveButton("OK", (d, which) -> clicked[0] = true);
        confirm.show();
        ShadowLooper.idleMainLooper();
        CustomDialog shown = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(Color.BLUE, shown.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clicked[0]);
    }
}
