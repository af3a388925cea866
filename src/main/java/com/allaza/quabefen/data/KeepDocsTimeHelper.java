/*
 * Stores how long received documents are kept, as an int in the app's private preferences, and
 * deletes transfer units older than the resulting cutoff. The stored setting is read back as a
 * KEEP_DOCS_TIME constant. It is turned into a cutoff date by subtracting one, seven or thirty
 * days from now, and that date is handed to DataManager. ALWAYS gives no cutoff, so nothing is
 * removed.
 */
package com.allaza.quabefen.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaza.quabefen.QuabeFenApplication;

import java.util.Calendar;
import java.util.Date;

public class KeepDocsTimeHelper {

    private ClearOldDataThread clearDataThread = new ClearOldDataThread();
    private static KeepDocsTimeHelper instance;
    private static final String KEEP_DOCS_TIME_KEY = "KEEP_DOCS_TIME_KEY";

    /**
     * Lazily creates the single shared helper; the class lock makes concurrent first calls see one
     * instance.
     */
    public static KeepDocsTimeHelper getInstance() {
        synchronized (KeepDocsTimeHelper.class) {
            if (KeepDocsTimeHelper.instance == null) {
                KeepDocsTimeHelper.instance = new KeepDocsTimeHelper();
            }
        }
        return KeepDocsTimeHelper.instance;
    }

    public KeepDocsTimeHelper.KEEP_DOCS_TIME getKeepDocsTime() {
        SharedPreferences prefs = QuabeFenApplication.getContext().getSharedPreferences("quabefen.allaza.at.quabefen", Context.MODE_PRIVATE);
        // The stored int indexes values() directly, which works because each constant's value
        // equals its ordinal; with nothing stored the default is ALWAYS (3).
        return KEEP_DOCS_TIME.values()[prefs.getInt(KEEP_DOCS_TIME_KEY, KEEP_DOCS_TIME.ALWAYS.getValue())];
    }

    public void setKeepDocsTime(KeepDocsTimeHelper.KEEP_DOCS_TIME keepDocsTime) {
        SharedPreferences prefs = QuabeFenApplication.getContext().getSharedPreferences("quabefen.allaza.at.quabefen", Context.MODE_PRIVATE);
        prefs.edit().putInt(KEEP_DOCS_TIME_KEY, keepDocsTime.getValue()).apply();
    }

    public void clearOldData() {
        // run() is called directly, not start(), so the cleanup runs synchronously on the caller's
        // thread.
        this.clearDataThread.run();
    }

    public enum KEEP_DOCS_TIME {
        DAY(0),WEEK(1),MONTH(2),ALWAYS(3);

        private final int time;
        KEEP_DOCS_TIME(int time) { this.time=time; }
        public int getValue() { return time; }
    };

    private class ClearOldDataThread extends Thread {

        @Override
        public void run() {
            Date clearDate = calcClearDataDate(getKeepDocsTime());

            if (clearDate != null) {
                DataManager.getInstance().removeTransferUnitsOlderThan(clearDate);
            }
        }

        private Date calcClearDataDate(KEEP_DOCS_TIME kdt) {
            Calendar c = Calendar.getInstance();

            switch (kdt) {
                // Example: WEEK moves the calendar back seven days from now, and units older than
                // that instant are removed.
                case DAY: c.add(Calendar.DAY_OF_YEAR, -1);
                    break;
                case WEEK: c.add(Calendar.DAY_OF_YEAR, -7);
                    break;
                case MONTH: c.add(Calendar.DATE, -30);
                    break;
                case ALWAYS: return null;
            }
            return c.getTime();
        }
    }
}
