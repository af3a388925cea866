package com.allaza.quabefen.navigation;

/**
 * Defines which kind of share was selected
 */
public enum SHARE_TYPE {
    /**
     * getValue numbers match declaration order, from 0 to 4.
     */
    VCARD (0),
    PICTURE (1),
    CAMERA(2),
    TEXT(3),
    FILE(4);

    private final int shareType;

    SHARE_TYPE(int shareType) {
        this.shareType = shareType;
    }

    public int getValue() {
        return shareType;
    }
}
