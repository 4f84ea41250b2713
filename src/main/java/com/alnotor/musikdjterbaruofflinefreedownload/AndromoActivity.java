/*
 * Base activity for the app's screens. onCreate runs the subclass's layout hook, then shows the
 * support action bar when isToolbarEnabled and sets the Up arrow from isParentReachable.
 * onPostCreate reads the toolbar colors from the theme and hands them to onToolbarSwatchReady. It
 * then posts onDelayedAdLoad to the main looper, so that call runs after the current creation
 * pass. Most remaining protected methods are defaults for subclasses to override.
 * getParentClassNamesArray is read both by the Up handling in onOptionsItemSelected and by
 * ParentChecker.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, so a
 * subclass can look up its views right after super.onCreate. onPostCreate hands the toolbar
 * colors to onToolbarSwatchReady once the subclass onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The subclass layout is set before the action bar is read, so whatever that layout sets
        // up is already in place.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            }
            // The Up flag is applied even when the bar is not shown; a false isParentReachable
            // turns it off.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);

        // -1 stands for no text color when the theme names no toolbar theme.
        int textColor = -1;
        // 0 means the theme has no toolbar_theme attribute, so textColor stays -1 and only the
        // primary color is known.
        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, res));
        }
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), textColor);

        // Posting instead of calling directly makes onDelayedAdLoad run on a later main-loop turn,
        // after the current onPostCreate message has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Either color is -1 when it is unknown.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title goes to the window instead.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Returns true regardless of what subclasses add.
        return true;
    }

    /**
     * Up returns to the first parent class, reusing it if it is already on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            // Only index 0 is used, so any subclass that lets Up reach this point needs at least
            // one class name; the default array is empty.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent to the front and delivers the
            // intent to it instead of creating a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is finished so that Back does not return to it after going Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the track info callbacks.
     */
    protected void onShowTrackInfoNoTemp() {
    }

    /**
     * Tells whether a screen's Up parent exists.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * The flavor is not used.
         */
        public boolean isReachable(Activity activity, String flavor) {
            // Non-AndromoActivity screens have no parent list, so they never count as reachable.
            if (!(activity instanceof AndromoActivity)) return false;

            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) return false;

            try {
                // The parent only counts as reachable when its class name resolves in this app; no
                // instance is created.
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
