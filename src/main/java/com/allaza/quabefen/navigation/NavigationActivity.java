/*
 * An abstract base activity that builds a navigation drawer from a NavigationConfig supplied by
 * its subclass. onCreate gets the config, sets its layout, looks up the drawer and list by the
 * config's ids, attaches the config's adapter and wires an ActionBarDrawerToggle to the action
 * bar. A tap on a list row goes through DrawerItemClickListener to the subclass's
 * onNavItemSelected, then the position is stored in the config, the row is checked and the drawer
 * closes. onResume checks the stored position again, so the highlight follows the last choice
 * across activities.
 */
package com.allaza.quabefen.navigation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import quabefen.allaza.at.quabefen.R;

public abstract class NavigationActivity extends Activity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mTitle;
    private NavigationConfig navConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because the layout, view ids, adapter and shadow all come from the
        // config.
        navConf = initNavigationConfig();

        setContentView(navConf.getMainLayout());

        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(navConf.getDrawerLayoutId());
        mDrawerList = (ListView) findViewById(navConf.getDrawerListId());
        mDrawerList.setAdapter(navConf.getBaseAdapter());

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Depends on navConf and mDrawerLayout being set, so it must stay after the lookups above.
        // Subclasses may override it.
        initDrawerShadow();

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);

        // Registering the toggle as the drawer listener lets its indicator follow the drawer as it
        // slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ActionBar mActionBar = getActionBar();
        // The home icon is cleared, so the action bar shows the up/drawer indicator and the title.
        mActionBar.setIcon(null);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Builds the config lazily if it is asked for before onCreate has run. After that, the same
     * instance is returned.
     */
    protected NavigationConfig getNavigationConfig() {
        if (navConf == null)
            navConf = initNavigationConfig();

        return navConf;
    }

    protected abstract NavigationConfig initNavigationConfig();

    protected void initDrawerShadow() {
        mDrawerLayout.setDrawerShadow(navConf.getDrawerShadow(), Gravity.START);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The selected position is static in NavigationConfig, so a newly resumed activity
        // highlights the entry chosen in a previous one.
        mDrawerList.setItemChecked(navConf.getSelectedPosition(), true);
    }

    protected int getDrawerIcon() {
        return R.drawable.ic_drawer;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (item.getItemId() == android.R.id.home) {
            // The drawer is addressed through its list view, which is the drawer child inside the
            // DrawerLayout.
            if (mDrawerLayout.isDrawerOpen(mDrawerList))
                mDrawerLayout.closeDrawer(mDrawerList);
            else
                mDrawerLayout.openDrawer(mDrawerList);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    protected abstract void onNavItemSelected(NavigationItem navItem);

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long idd) {

            // The position indexes the config's item array directly, so that array must be in the
            // same order as the adapter's rows.
            NavigationItem item = navConf.getNavItems()[position];

            // The subclass reacts first. The selection is recorded and the row checked afterwards.
            onNavItemSelected(item);
            navConf.setSelectedPosition(position);

            mDrawerList.setItemChecked(position, true);

            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }

    /**
     * Triggers the same handling as a user tap by building a fresh row view for the position and
     * passing it to performItemClick. For example, navigateTo(1) runs onNavItemSelected for the
     * item at index 1.
     */
    public void navigateTo(int pos) {
        mDrawerList.performItemClick(mDrawerList.getAdapter().getView(pos, null, null),
                pos, mDrawerList.getAdapter().getItemId(pos));
    }

    /**
     * Locking keeps the drawer closed and disables the home/up button and the drawer indicator.
     * Unlocking reverses all three.
     */
    public void lockDrawerToggle(boolean lock) {
        if (lock) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        getActionBar().setDisplayHomeAsUpEnabled(!lock);
        getActionBar().setHomeButtonEnabled(!lock);
        mDrawerToggle.setDrawerIndicatorEnabled(!lock);
    }

}
