package com.mivorio.dev731714.app796868;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the screens: sets the content and the toolbar title, hands the theme's colours to the
 * screen, loads the ads a moment after start and leads Up to the home screen that lists the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public final void run()
        {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The screens that the parent (home) screen lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && !isToolbarEnabled())
            actionBar.hide();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ColorInfo.getAttrColor(this, R.attr.colorPrimary),
            ColorInfo.getAttrColor(this, R.attr.colorAccent));
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy()
    {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called a moment after the screen is created, so ads don't hold up its start. */
    public void onDelayedAdLoad()
    {
    }

    /** Called once the toolbar's colour and the accent colour are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /** Shows the Up arrow when asked to and the home screen lists this screen. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean forceParentLink)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(forceParentLink && isParentReachable());
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // A detail screen goes back to the list it came from; the others go home.
            if (!isDetailActivity())
            {
                Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (home != null)
                {
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached: the parent lists the screen. The answer is
     * kept per style, since a screen's list does not change while the app runs.
     */
    public static class ParentChecker
    {
        private final java.util.Map<String, Boolean> answers = new java.util.HashMap<String, Boolean>();

        public boolean check(MivorioActivity activity, String style)
        {
            Boolean reachable = answers.get(style);
            if (reachable == null)
            {
                reachable = Arrays.asList(activity.getParentClassNamesArray())
                    .contains(activity.getClass().getName());
                answers.put(style, reachable);
            }
            return reachable;
        }
    }
}
