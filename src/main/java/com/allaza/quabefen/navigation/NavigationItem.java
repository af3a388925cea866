/*
 * Base type for drawer rows. It holds an id, a display title and a label, and leaves it to
 * subclasses to say whether the row is a section header or the profile row; the adapter picks its
 * layout from that answer.
 */
package com.allaza.quabefen.navigation;

public abstract class NavigationItem {

    private long id;

    private String title;
    private String label;

    protected NavigationItem(long id, String title) {
        this.id = id;
        this.title = title;
        // The label falls back to the title when no separate label is given.
        this.label = title;
    }

    protected NavigationItem(long id, String title, String label) {
        this(id, title);
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public abstract boolean isSection();

    public abstract boolean isProfile();


}
