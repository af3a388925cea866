/*
 * Marks the drawer's profile row: its id is the R.id.profile value, its title is null, and
 * isProfile returns true, so the adapter fills it with device data instead.
 */
package com.allaza.quabefen.navigation;

import quabefen.allaza.at.quabefen.R;

public class NavigationProfileItem extends NavigationItem {

    public NavigationProfileItem() {
        super(R.id.profile, null);
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isProfile() {
        return true;
    }
}
