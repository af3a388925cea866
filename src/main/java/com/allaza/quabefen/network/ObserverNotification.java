package com.allaza.quabefen.network;

/**
 * What DataManager and ConnectionMapping hand to their observers: the event and the object it is
 * about.
 */
public class ObserverNotification {

    private EVENT event;
    /**
     * What data holds depends on the event, and the observer casts it.
     */
    private Object data;

    public ObserverNotification(EVENT event, Object data) {
        this.event = event;
        this.data = data;
    }

    public EVENT getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
