/*
 * Sets up each screen of the app in a fixed order. onCreate has the subclass inflate its layout,
 * then installs that layout's toolbar as the action bar when the subclass enables it, showing Up
 * when a parent is reachable. onPostCreate runs after the subclass's own onCreate and passes the
 * toolbar's colour and the theme's primary text colour to onToolbarSwatchReady. Selecting Up
 * navigates to the parent intent, and any object kept across configuration changes goes through
 * onRetainCustomNonConfigurationInstance.
 */
package com.cyrevik.anashedmaherzain;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the subclass's layout, puts the layout's toolbar in place of the
 * action bar, hands the toolbar's colours to the subclass and shows Up when a parent is reachable.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the toolbar is looked up in it; before this,
        // findViewById would find nothing.
        this.setContentView();
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setActionBar(toolbar);
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    /**
     * The toolbar's colours are handed on once the subclass's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null && this.isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // A toolbar whose background is not a plain ColorDrawable reports -1 as its swatch.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            this.onToolbarSwatchReady(color, ThemeAttrs.getPrimaryTextColor(toolbar.getContext()));
        }
    }

    public void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the item goes on to the
        // platform's own handling.
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            this.navigateUpTo(this.getParentActivityIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses hand over the object to keep across a configuration change through
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return this.onRetainCustomNonConfigurationInstance();
    }
}
