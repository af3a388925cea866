/*
 * A section header: isSection returns true, so the adapter uses the section layout and disables
 * the row. nameRes becomes the id and translationKey the displayed title.
 */
package com.allaza.quabefen.navigation;

public class NavigationSectionItem extends NavigationItem {


    public NavigationSectionItem(int nameRes, String translationKey) {
        super(nameRes, translationKey);
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isProfile() {
        return false;
    }
}
