/*
 * Builds the device grid, file list and transmittable list adapters directly on the application
 * context. Devices come from the shared helper, files from Screens.file, and the transfer from
 * DataManager. Each test checks item counts, order and selection after each change to the
 * adapter's list.
 */
package com.allaza.quabefen.screens;

import static com.allaza.quabefen.data.DataManagerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allaza.quabefen.adapter.DeviceListAdapter;
import com.allaza.quabefen.adapter.FilesAdapter;
import com.allaza.quabefen.adapter.TransmittableAdapter;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.views.BadgeCircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;

/** The lists' adapters keep their rows in step with the lists they are given. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theDeviceGridShowsTheDevicesItIsGivenAndAddedWithTheirBadge() {
        // Bo and Al are given in that order and Cy is added later, yet they come back as Al, Bo,
        // Cy. The grid therefore keeps devices sorted by name, including ones added later.
        DeviceListAdapter grid = new DeviceListAdapter(app, R.layout.device, new ArrayList<>(Arrays.asList(device("Bo"), device("Al"))), null);
        grid.add(device("Cy"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(grid.getItem(i).getName());
        }
        assertEquals(Arrays.asList("Al", "Bo", "Cy"), names);

        LinearLayout row = new LinearLayout(app);
        BadgeCircleImageView picture = new BadgeCircleImageView(app, null);
        row.addView(picture, new LinearLayout.LayoutParams(40, 40));
        picture.setBadge(R.drawable.icon_transfer_success, View.VISIBLE);
        // Setting a badge must leave the picture's 40-pixel layout width as given.
        assertEquals(40, row.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void theFileListNeverEmptiesTheCallersListAndTakesItAgainChanged() throws IOException {
        List<TypedFile> original = new ArrayList<>(Arrays.asList(Screens.file("a.txt", "a"), Screens.file("b.txt", "b")));
        FilesAdapter adapter = new FilesAdapter(app, original);
        adapter.setFiles(new ArrayList<>(Collections.singletonList(Screens.file("c.txt", "c"))));
        // After another list and then the original are set, the original still has its two files.
        // setFiles therefore leaves the caller's list untouched.
        adapter.setFiles(original);
        assertEquals(2, adapter.getCount());

        original.remove(0);
        // When the caller's own list is changed and passed again, the adapter shows the change:
        // one file, b.txt.
        adapter.setFiles(original);
        assertEquals(1, adapter.getCount());
        assertEquals("b.txt", adapter.getItem(0).getName());
    }

    @Test
    public void withUncheckedFilesHiddenRowsTickTheirOwnFileAndANewListStartsUnticked() throws IOException {
        List<TypedFile> files = Arrays.asList(Screens.file("x.txt", "x"), Screens.file("y.txt", "y"), Screens.file("z.txt", "z"));
        Device to = device("To");
        Transfer t = DataManager.getInstance().insertOutgoingTransferUnit(Collections.singletonList(to), files).getTransferList().get(0);
        TransmittableAdapter adapter = new TransmittableAdapter(app, t.getTransmittables(), t);
        adapter.setCheckedPosition(2, true);
        adapter.setHideUncheckedItems(true);
        adapter.setCheckedPosition(0, true);
        // Only one row shows, and the expected selection after unticking that row is x.txt alone.
        // That holds only if the row is z.txt acting on its own file while x.txt stays ticked.
        assertEquals(1, adapter.getCount());

        CheckBox box = adapter.getView(0, null, new ListView(app)).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.setChecked(false);
        assertEquals(Collections.singletonList(t.getTransmittables().get(0)), adapter.getSelectedTransmittables());

        // Passing a new list of transmittables resets the selection to empty.
        adapter.setTransmittables(new ArrayList<>(t.getTransmittables()));
        assertTrue(adapter.getSelectedTransmittables().isEmpty());
    }
}
