/*
 * Holds the settings a NavigationActivity needs to build its drawer: layout and view ids, the
 * adapter, the item array, the shadow drawable and the selected position. Subclasses fill it
 * through the protected setters.
 */
package com.allaza.quabefen.navigation;

import android.widget.BaseAdapter;

import quabefen.allaza.at.quabefen.R;

public class NavigationConfig {

    /**
     * Static, so every config and activity shares one selection. It starts at 1 until a drawer row
     * is clicked.
     */
    private static int selectedNavPosition = 1;
    /**
     * Must follow the adapter's row order, because click handling looks up items here by list
     * position.
     */
    private NavigationItem[] navItems;

    private int mainLayout;
    private int drawerLayoutId;
    private int drawerListId;
    /**
     * Fixed default shadow drawable; there is no setter for it.
     */
    private int drawerShadow = R.drawable.drawer_shadow;

    private BaseAdapter baseAdapter;

    public NavigationItem[] getNavItems() {
        return navItems;
    }
    protected void setNavItems(NavigationItem[] navItems) {
        this.navItems = navItems;
    }

    public int getMainLayout() {
        return mainLayout;
    }
    protected void setMainLayout(int mainLayout) {
        this.mainLayout = mainLayout;
    }

    public int getDrawerLayoutId() {
        return drawerLayoutId;
    }
    protected void setDrawerLayoutId(int drawerLayoutId) {
        this.drawerLayoutId = drawerLayoutId;
    }

    public int getDrawerListId() {
        return drawerListId;
    }
    public void setDrawerListId(int drawerListId) {
        this.drawerListId = drawerListId;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }
    protected void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    public int getSelectedPosition() {
        return selectedNavPosition;
    }
    public void setSelectedPosition(int pos) {
        selectedNavPosition = pos;
    }
}
