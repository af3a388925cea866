/*
 * Robolectric tests of the main screen's navigation drawer. Setup stores seven sent transfer units
 * with rising timestamps, builds the main activity and keeps its drawer list. Helpers read entry
 * titles from the drawer's adapter and simulate a tap, returning the next intent the activity
 * started. The tests check which recent units are listed and in what order, and which screen or
 * extras each entry's intent carries. The tap helpers use the main and drawer fields, so setup
 * must have run first.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.allaza.quabefen.activities.DocumentsActivity;
import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.activities.SettingsActivity;
import com.allaza.quabefen.activities.TransferActivity;
import com.allaza.quabefen.navigation.NavigationItem;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.DIRECTION;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.TransferUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The last unit stored in setup and the only one made of two files; its id is later matched
     * against the transfer screen's extra.
     */
    private TransferUnit newest;
    private Activity main;
    private ListView drawer;

    @Before
    public void sevenFinishedUnits() throws IOException {
        Screens.grantStorageContactsCamera();
        long now = System.currentTimeMillis();
        // Unit i is stamped i seconds after now, so unit 6 is the newest and unit 0 the oldest.
        for (int i = 0; i < 7; i++) {
            // Units 0 to 5 hold one document each; unit 6 holds two, a.txt and b.txt.
            TransferUnit tu = i < 6 ? Documents.sent("doc" + i + ".txt") : Documents.sent("a.txt", "b.txt");
            tu.setName("unit " + i);
            tu.setTimestamp(new Date(now + i * 1000));
            tu.update();
            newest = tu;
        }
        main = Robolectric.buildActivity(QuabeFenMainActivity.class).setup().get();
        // Runs work posted to the main looper while the activity was set up, before the drawer is
        // read.
        idle();
        drawer = main.findViewById(R.id.left_drawer);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Walks the whole adapter, so headings such as "Recent" appear among the unit names, in
        // adapter order.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((NavigationItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private Intent tap(String title) {
        // A title not in the drawer gives -1 from indexOf, and that is passed on unchanged.
        return tap(titles().indexOf(title));
    }

    private Intent tap(int position) {
        // A fresh row view is built for the click, and the position also serves as the row id;
        // Robolectric returns null here if nothing was started.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theEntriesOpenTheirScreensAndFiveRecentUnitsPlusAllAppear() {
        List<String> titles = titles();
        int recent = titles.indexOf("Recent");
        // After "Recent" come the five newest units, unit 6 down to unit 2, so units 1 and 0 are
        // not listed; "All documents" follows at recent + 6.
        assertEquals(titles.subList(recent + 1, recent + 6), java.util.Arrays.asList("unit 6", "unit 5", "unit 4", "unit 3", "unit 2"));
        assertEquals("All documents", titles.get(recent + 6));

        // Each tap takes the next started intent in turn, so every assertion reads the intent of
        // its own tap.
        assertEquals(QuabeFenMainActivity.class.getName(), tap("Share").getComponent().getClassName());
        assertEquals(DIRECTION.OUTGOING.getValue(), tap("Sent").getIntExtra(Constants.DIRECTION, -1));
        assertEquals(DIRECTION.INCOMING.getValue(), tap("Received").getIntExtra(Constants.DIRECTION, -1));
        Intent all = tap("All documents");
        assertEquals(DocumentsActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(DIRECTION.BOTH.getValue(), all.getIntExtra(Constants.DIRECTION, -1));
        assertEquals(SettingsActivity.class.getName(), tap("Settings").getComponent().getClassName());
        // Position 0, the drawer's first row, is expected to open settings just as the Settings
        // entry does.
        assertEquals(SettingsActivity.class.getName(), tap(0).getComponent().getClassName());
        // Unit 5 holds a single file and gets a view action, whereas the two-file unit 6 opens the
        // transfer screen.
        assertEquals(Intent.ACTION_VIEW, tap("unit 5").getAction());
    }

    @Test
    public void aRecentUnitOfSeveralFilesOpensTheTransferScreen() {
        Intent intent = tap("unit 6");
        assertEquals(TransferActivity.class.getName(), intent.getComponent().getClassName());
        // The id is cast to long because the extra is read with getLongExtra; the default -1 makes
        // a missing extra fail the comparison.
        assertEquals((long) newest.getId(), intent.getLongExtra("TRANSFER_UNIT", -1));

        Activity transfer = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        idle();
        ListView files = transfer.findViewById(R.id.transmittable_list);
        // One row for each of the two files in unit 6.
        assertEquals(2, files.getAdapter().getCount());
        assertTrue(transfer.findViewById(R.id.left_drawer) != null);
    }
}
