/*
 * The adapter holds the items in the order they were added and draws each one as a single
 * TextView. CustomDialogBuilder's item-click listener calls onItemSelected, which passes the item
 * at that position to the callback given at construction.
 */
package com.belsaro.android.materialdialogs.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a dialog's list, each shown as its icon beside its text; a click reports the
 * dialog, the position and the item to the callback.
 */
public class MaterialSimpleListAdapter extends BaseAdapter {

    public interface Callback {
        void onMaterialListItemSelected(CustomDialog dialog, int index, MaterialSimpleListItem item);
    }

    private final Callback mCallback;
    private final List<MaterialSimpleListItem> mItems = new ArrayList<>();

    public MaterialSimpleListAdapter(Callback callback) {
        mCallback = callback;
    }

    public void add(MaterialSimpleListItem item) {
        mItems.add(item);
        // The notification lets a list that is already showing redraw with the new item.
        notifyDataSetChanged();
    }

    void onItemSelected(CustomDialog dialog, int index) {
        // A null callback throws NullPointerException here on the first click. The index must lie
        // within the item count.
        mCallback.onMaterialListItemSelected(dialog, index, mItems.get(index));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MaterialSimpleListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, and only then is a new one made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        MaterialSimpleListItem item = mItems.get(position);
        // This is 16dp in pixels: at density 2.0 it gives 32 px, used for every side and the icon
        // gap.
        int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(item.getContent());
        // The icon goes at the start, at its intrinsic size, and a null icon leaves the text
        // alone.
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        view.setBackgroundColor(item.getBackgroundColor());
        return view;
    }
}
