/*
 * Describes one list entry whose values are gathered by the nested Builder and copied into final
 * fields by build, so an item never changes after it is built. A setter left uncalled leaves its
 * default: id 0, background color 0, and null content and icon.
 */
package com.belsaro.android.materialdialogs.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One entry of a MaterialSimpleListAdapter: an id the callback reads back, a text and an icon. */
public class MaterialSimpleListItem {

    private final long mId;
    private final CharSequence mContent;
    private final Drawable mIcon;
    private final int mBackgroundColor;

    private MaterialSimpleListItem(Builder builder) {
        mId = builder.mId;
        mContent = builder.mContent;
        mIcon = builder.mIcon;
        mBackgroundColor = builder.mBackgroundColor;
    }

    public long getId() {
        return mId;
    }

    CharSequence getContent() {
        return mContent;
    }

    Drawable getIcon() {
        return mIcon;
    }

    int getBackgroundColor() {
        return mBackgroundColor;
    }

    public static class Builder {

        private final Context mContext;
        private long mId;
        private CharSequence mContent;
        private Drawable mIcon;
        private int mBackgroundColor;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The int id is widened to a long, so id(7) makes getId() return 7L.
         */
        public Builder id(int id) {
            mId = id;
            return this;
        }

        public Builder content(String content) {
            mContent = content;
            return this;
        }

        public Builder icon(int iconResId) {
            // The drawable is resolved here through the builder's Context, when icon is called
            // rather than at build, so that Context must not be null.
            mIcon = mContext.getDrawable(iconResId);
            return this;
        }

        public Builder backgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        /**
         * Each call builds a new item from the builder's current values.
         */
        public MaterialSimpleListItem build() {
            return new MaterialSimpleListItem(this);
        }
    }
}
