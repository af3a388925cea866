/*
 * A clickable drawer entry: a NavigationItem plus a drawable resource id for its icon. It reports
 * neither section nor profile, so the adapter draws it with the entry layout and keeps it enabled.
 */
package com.allaza.quabefen.navigation;

public class NavigationEntryItem extends NavigationItem {

    /**
     * Drawable resource id that the adapter passes to ImageView.setImageResource.
     */
    private int imageId;

    public NavigationEntryItem(long id, String title, int imageId) {
        super(id, title);
        this.imageId = imageId;
    }

    /**
     * The translation key becomes the item's label, while defaultString is kept as the title shown
     * in the row.
     */
    public NavigationEntryItem(long id, String defaultString, String translationKey, int imageId) {
        super(id, defaultString, translationKey);
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isProfile() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NavigationEntryItem that = (NavigationEntryItem) o;

        return imageId == that.imageId;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + imageId;
        return result;
    }
}
