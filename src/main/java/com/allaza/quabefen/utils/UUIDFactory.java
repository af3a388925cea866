/*
 * Returns this install's device UUID, creating a random one on the first call and storing it in
 * private preferences so later calls return the same value.
 */
package com.allaza.quabefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The own device's UUID: made once per install and kept in the preferences.
 */
public class UUIDFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final Context context;

    public UUIDFactory(Context context) {
        this.context = context;
    }

    public UUID getDeviceUuid() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        return UUID.fromString(id);
    }
}
