/*
 * Three directions, each carrying a fixed integer code that getValue returns.
 */
package com.allaza.quabefen.utils;

public enum DIRECTION {
    INCOMING(0), OUTGOING(1), BOTH(2);

    private final int direction;

    private DIRECTION(int direction) {
        this.direction = direction;
    }

    public int getValue(){
        return this.direction;
    }

}
