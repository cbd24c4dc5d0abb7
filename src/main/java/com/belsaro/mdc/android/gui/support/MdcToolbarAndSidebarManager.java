package com.belsaro.mdc.android.gui.support;

import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

import java.io.File;

/**
 * Toolbar and sidebar of a screen. The screen's layout may hold a Toolbar with id mdc_toolbar,
 * which becomes the screen's action bar, and a DrawerLayout with id mdc_drawer_layout, whose start
 * drawer is the sidebar; a layout without them gets no toolbar or sidebar, and the calls below
 * then only keep their values. The sidebar opens from the toolbar's home button once its indicator
 * is shown, and only when the sidebar bundle is installed.
 */
public class MdcToolbarAndSidebarManager {
	public static final String TAG = "MDC_TOOLBAR_SIDEBAR";

	/** The sidebar's script, where bundle updates install it */
	private static final String SIDEBAR_BUNDLE_FILE = "modules/sidebar/index.android.jsbundle";

	/** Follows the sidebar: slideOffset goes from 0 (closed) to 1 (open) */
	public interface DrawerCallback {
		void onSlide(View drawerView, float slideOffset);
		void onOpened(View drawerView);
		void onClosed(View drawerView);
	}

	private final MdcBaseActivity mActivity;
	private final Toolbar mToolbar;
	private final DrawerLayout mDrawerLayout;
	private DrawerCallback mDrawerCallback = null;
	// Hamburger icon, set when the sidebar indicator is shown; it turns into an arrow as the sidebar opens
	private DrawerArrowDrawable mSidebarIndicator = null;
	// 0 until setToolbarBackgroundColor is called
	private int mBackgroundColor = 0;
	private int mForegroundColor = 0;

	public MdcToolbarAndSidebarManager(MdcBaseActivity activity) {
		mActivity = activity;
		mToolbar = activity.findViewById(R.id.mdc_toolbar);
		mDrawerLayout = activity.findViewById(R.id.mdc_drawer_layout);

		if (mToolbar != null) {
			activity.setSupportActionBar(mToolbar);
			mToolbar.setTitle(activity.getTitle());
		}
		if (mDrawerLayout != null) {
			// Nothing to show in the sidebar until its bundle is loaded
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
					if (mSidebarIndicator != null) {
						mSidebarIndicator.setProgress(slideOffset);
					}
					if (mDrawerCallback != null) {
						mDrawerCallback.onSlide(drawerView, slideOffset);
					}
				}

				@Override
				public void onDrawerOpened(@NonNull View drawerView) {
					if (mDrawerCallback != null) {
						mDrawerCallback.onOpened(drawerView);
					}
				}

				@Override
				public void onDrawerClosed(@NonNull View drawerView) {
					if (mDrawerCallback != null) {
						mDrawerCallback.onClosed(drawerView);
					}
				}
			});
		}
		Logger.d(TAG, "toolbar {}, sidebar {}", mToolbar != null, mDrawerLayout != null);
	}

	public void setSidebarLayoutListener(DrawerCallback callback) {
		mDrawerCallback = callback;
	}

	/** True when the screen has a sidebar and the sidebar bundle is installed */
	public boolean isSideBarEnabled() {
		return mDrawerLayout != null && new File(mActivity.getFilesDir(), SIDEBAR_BUNDLE_FILE).exists();
	}

	public void setToolbarVisible(boolean visible) {
		if (mToolbar != null) {
			mToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		updateStatusBarColor();
	}

	public void setToolbarTitle(CharSequence title) {
		if (mToolbar != null) {
			mToolbar.setTitle(title);
		}
	}

	/**
	 * Paints the toolbar, and the status bar above it. The title and the icons take
	 * foregroundColor, or the configured toolbar foreground colour when it is 0.
	 */
	public void setToolbarBackgroundColor(int backgroundColor, int foregroundColor) {
		mBackgroundColor = backgroundColor;
		mForegroundColor = foregroundColor != 0 ? foregroundColor : AppGuiCustomization.getInstance().getToolbarForegroundColor();
		if (mToolbar != null) {
			mToolbar.setBackgroundColor(mBackgroundColor);
			mToolbar.setTitleTextColor(mForegroundColor);
		}
		if (mSidebarIndicator != null) {
			mSidebarIndicator.setColor(mForegroundColor);
		}
		updateStatusBarColor();
	}

	/**
	 * The status bar takes the toolbar's colour while the toolbar shows; otherwise it stays
	 * transparent over the screen's content.
	 */
	public void updateStatusBarColor() {
		boolean toolbarShown = mToolbar != null && mToolbar.getVisibility() == View.VISIBLE && mBackgroundColor != 0;
		mActivity.getWindow().setStatusBarColor(toolbarShown ? mBackgroundColor : Color.TRANSPARENT);
	}

	/** Shows the hamburger button that opens the sidebar, and lets the sidebar be swiped open */
	public void showToolbarSidebarIndicator() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (mToolbar == null || mDrawerLayout == null || actionBar == null) {
			return;
		}
		if (mSidebarIndicator == null) {
			mSidebarIndicator = new DrawerArrowDrawable(mToolbar.getContext());
			if (mForegroundColor != 0) {
				mSidebarIndicator.setColor(mForegroundColor);
			}
		}
		actionBar.setHomeAsUpIndicator(mSidebarIndicator);
		actionBar.setHomeActionContentDescription(R.string.lbl_sidebar_open);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * The toolbar's home button opens or closes the sidebar when its indicator is shown, and is
	 * otherwise the screen's own (MdcBaseActivity.onToolbarHomeClick). True when the item was
	 * handled here.
	 */
	public boolean onToolbarOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		if (mSidebarIndicator != null) {
			// Without the slide animation, which only moves while frames are drawn: the sidebar
			// is open (and the listeners told) as soon as the button is pressed
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START, false);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START, false);
			}
		} else {
			mActivity.onToolbarHomeClick();
		}
		return true;
	}
}
