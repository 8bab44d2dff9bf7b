package com.mivorio.dev130378.app157209;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/*
    The base of every station screen: the subclass sets its layout in setContentView(), the
    toolbar is the theme's action bar, and up goes to the parent screen the subclass names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    // The ad is asked for once the screen has settled, not while it is being built.
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the thread that builds the screen, the main thread, so onDelayedAdLoad runs there.
     */
    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in first; the action bar is set up after it.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // A detail screen shows up even without a reachable parent; tapping it then just
                // finishes the screen.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from API 21; below that the status bar keeps its color.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(AppResources.getThemeColor(this));
        }
        // Removed in onDestroy, so the delayed load never runs after the screen is destroyed.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar has the theme's color; its tint is the toolbar theme's default (-1).
            onToolbarSwatchReady(AppResources.getThemeColor(this), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the pending Runnable would keep the destroyed screen alive and call into it
        // later.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The toolbar's color and the tint for what is drawn over it; -1 means the theme's. */
    protected void onToolbarSwatchReady(int color, int tintColor) {
    }

    /** Ends a screen's menu set-up; a screen that wants no menu shown passes true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // With hideMenu the super call is skipped and false is returned, so no menu is shown.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colors the status bar itself; else it takes the theme's color. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen goes back where it came from on up, not to its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only a screen that is no detail screen and has a reachable parent starts its parent;
            // every screen then finishes.
            if (!isDetailActivity() && isParentReachable()) {
                // Only the first parent class name is used, the same one ParentChecker looks up.
                Intent upIntent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent forward and closes the
                // screens above it instead of stacking a new one.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds whether a screen's parent, the first class its parent array names, is in the app. */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            // A screen that names no parent has none to reach.
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // Throws NameNotFoundException when that class is no activity declared in this
                // app.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
