/*
 * Base for the app's screens. onCreate lets the subclass install its layout, then shows the
 * toolbar's Up arrow when the toolbar is enabled and a parent is reachable. onPostCreate passes
 * the theme's primary colour to the onToolbarSwatchReady hook. Up starts the first listed parent
 * class that the package manager resolves, then closes this screen.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, and takes Up back to the
 * screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent activities is part of the app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(AppCompatActivity activity, String theme) {
            return parentName(activity) != null;
        }
    }

    /**
     * Tries the names in array order and returns the first one resolved as an activity of this
     * app, or null when none resolves or the array is empty. The activity must be an
     * AndromoActivity for the cast to hold.
     */
    private static String parentName(AppCompatActivity activity) {
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not in this app, try the next one
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A null action bar, as with a theme that has none, skips this step.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's primary colour; -1 leaves the accent to the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, parentName(this));
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the back stack and closes the
            // screens above it, instead of stacking a new copy. finish then removes this screen
            // even when the parent was not in the stack.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
