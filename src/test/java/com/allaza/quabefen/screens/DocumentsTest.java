/*
 * Robolectric tests of the documents screen. Before each test, permissions are granted and one
 * received unit and one sent unit are stored. Each test opens DocumentsActivity for a direction
 * and reads its ExpandableListView through the adapter's groups. Actions go through tickAndPick,
 * which idles afterwards, and the test then inspects the started intents, the database and the
 * disk.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.screens.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.allaza.quabefen.activities.DocumentsActivity;
import com.allaza.quabefen.activities.QuabeFenMainActivity;
import com.allaza.quabefen.adapter.TransferUnitAdapter;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.DIRECTION;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.TransferUnit;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private TransferUnit received;
    private TransferUnit sent;

    @Before
    public void documents() throws IOException {
        Screens.grantStorageContactsCamera();
        received = Documents.received("holiday", "beach-notes.txt");
        sent = Documents.sent("offer.txt", "terms.txt");
    }

    /**
     * The direction goes in as the Constants.DIRECTION extra, in its getValue() form. Idling lets
     * posted work finish before the list is read.
     */
    private static ExpandableListView open(DIRECTION direction) {
        Activity documents = Robolectric.buildActivity(DocumentsActivity.class, new Intent()
                .putExtra(Constants.DIRECTION, direction.getValue())).setup().get();
        idle();
        return documents.findViewById(R.id.listview);
    }

    /**
     * Reads the units from the adapter's groups in display order, so indexOf gives the row
     * position that the clicks below use.
     */
    private static List<TransferUnit> units(ExpandableListView list) {
        List<TransferUnit> units = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            units.add((TransferUnit) list.getExpandableListAdapter().getGroup(i));
        }
        return units;
    }

    /** Starts the list's action mode, ticks the unit and picks the menu item. */
    private static void tickAndPick(ExpandableListView list, TransferUnit unit, int itemId) {
        int position = units(list).indexOf(unit);
        // The row is checked both on the list and on its group view's checkbox before the menu
        // item is picked.
        list.setItemChecked(position, true);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        ((CheckBox) adapter.getGroupView(position, false, null, list).findViewById(R.id.checkbox)).setChecked(true);
        Screens.pick(list, itemId);
        idle();
    }

    @Test
    public void receivedSentAndRecentListsShowTheirUnits() {
        // Each open builds a new activity, so every assertion reads a freshly loaded list.
        assertTrue(units(open(DIRECTION.INCOMING)).contains(received));
        assertFalse(units(open(DIRECTION.INCOMING)).contains(sent));
        assertTrue(units(open(DIRECTION.OUTGOING)).contains(sent));
        assertFalse(units(open(DIRECTION.OUTGOING)).contains(received));
        assertTrue(units(open(DIRECTION.BOTH)).containsAll(java.util.Arrays.asList(sent, received)));
    }

    @Test
    public void aListEmptyAtOneResumeShowsTheDocumentsOfTheNext() throws IOException {
        // Every received unit is deleted so the incoming list starts empty, which the screen shows
        // by hiding the list.
        DataManager.getInstance().deleteTransferUnits(DataManager.getInstance().getReceivedTransferUnits());
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, new Intent()
                .putExtra(Constants.DIRECTION, DIRECTION.INCOMING.getValue())).setup();
        ExpandableListView list = controller.get().findViewById(R.id.listview);
        assertEquals(View.GONE, list.getVisibility());

        received = Documents.received("later", "later.txt");
        // Pausing and resuming reloads the list: the unit added meanwhile appears and the list
        // becomes visible.
        controller.pause().resume();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Collections.singletonList(received), units(list));
    }

    @Test
    public void unitsSortNewestFirstWithUndatedOnesLastAndChildrenAreTheirFiles() {
        TransferUnit old = new TransferUnit(1L, "old", true, new Date(1000), "h1", 0);
        TransferUnit undated = new TransferUnit(2L, "undated", true, null, "h2", 0);
        TransferUnit fresh = new TransferUnit(3L, "fresh", true, new Date(2000), "h3", 0);
        TransferUnitAdapter sorted = new TransferUnitAdapter(new ArrayList<>(Arrays.asList(old, undated, fresh)));
        // With dates of 1000 ms, 2000 ms and one null, newest first gives fresh, then old, with
        // the undated unit last.
        assertEquals(Arrays.asList(fresh, old, undated), Arrays.asList(sorted.getGroup(0), sorted.getGroup(1), sorted.getGroup(2)));

        TransferUnitAdapter adapter = new TransferUnitAdapter(new ArrayList<>(Collections.singletonList(sent)));
        // A group's children are the unit's finished transmittables in the same order, here the
        // sent unit's two files.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(sent.getFinishedTransmittables().get(1), adapter.getChild(0, 1));
    }

    @Test
    public void uncheckingOneFileOfATickedUnitUnticksTheUnit() {
        ExpandableListView list = open(DIRECTION.OUTGOING);
        int position = units(list).indexOf(sent);
        list.setItemChecked(position, true);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        ((CheckBox) adapter.getGroupView(position, true, null, list).findViewById(R.id.checkbox)).setChecked(true);
        ((CheckBox) adapter.getChildView(position, 0, false, null, list).findViewById(R.id.checkbox)).setChecked(false);

        assertFalse(((CheckBox) adapter.getGroupView(position, true, null, list).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void tappingAReceivedDocumentOpensItWithItsType() {
        ExpandableListView list = open(DIRECTION.INCOMING);
        int position = units(list).indexOf(received);
        list.performItemClick(list.getExpandableListAdapter().getGroupView(position, false, null, list), position, position);

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertEquals("beach-notes.txt", new File(view.getData().getPath()).getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sharingAgainBringsTheFilesBackToTheShareScreen() {
        ExpandableListView list = open(DIRECTION.OUTGOING);
        // Share-again must start the main screen with ACTION_SHARE_AGAIN and the unit's files
        // under FILES. Building that screen from the intent and tapping the share circle then
        // passes the same number of files on.
        tickAndPick(list, sent, R.id.menu_share);

        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Constants.ACTION_SHARE_AGAIN, again.getAction());
        assertEquals(QuabeFenMainActivity.class.getName(), again.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        for (TypedFile f : (List<TypedFile>) again.getSerializableExtra("FILES")) {
            names.add(f.getName());
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("offer.txt", "terms.txt")));

        QuabeFenMainActivity main = Robolectric.buildActivity(QuabeFenMainActivity.class, again).setup().get();
        idle();
        main.findViewById(R.id.share_inner_circle).performClick();
        assertEquals(names.size(), ((List<TypedFile>) shadowOf(main).getNextStartedActivity().getSerializableExtra("FILES")).size());
    }

    @Test
    public void deletingRemovesTheUnitAndItsFiles() {
        // The path is read before deleting, since the status row is gone afterwards.
        String path = received.getIncomingTransfer().getTransferTransmittableStatusList().get(0).getAbsolutePath();
        tickAndPick(open(DIRECTION.INCOMING), received, R.id.menu_delete);

        assertNull(DataManager.getInstance().getTransferUnit(received.getId()));
        assertFalse(new File(path).exists());
    }
}
