/*
 * Lets the user pick images from the media store: onCreate fills the preselected paths from the
 * intent, loads every image path newest first and shows them in a plain ListView; a tap toggles
 * that path and redraws the rows, and the select menu item returns the selection in the result
 * intent. The path list and the selection set are shared by the click handler and the adapter.
 */
package quabefen.allaza.at.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the device's pictures with those given under SELECTED_IMAGES (paths) ticked; a tap ticks
 * or unticks one, and the select item returns the ticked paths under SELECTED_IMAGES.
 */
public class GalleryActivity extends Activity {

    public static final String SELECTED_IMAGES = "SELECTED_IMAGES";

    private final List<String> imagePaths = new ArrayList<String>();
    /**
     * Insertion-ordered set: duplicates collapse and the returned list keeps the order paths were
     * ticked in, preselected ones first.
     */
    private final Set<String> selectedPaths = new LinkedHashSet<String>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> preselected = getIntent().getStringArrayListExtra(SELECTED_IMAGES);
        if (preselected != null) {
            selectedPaths.addAll(preselected);
        }
        // Reads only the file path column; a null cursor leaves the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imagePaths.add(cursor.getString(0));
            }
            cursor.close();
        }

        ListView listView = new ListView(this);
        adapter = new ImageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                // remove returns false when the path wasn't ticked, so one call both unticks and
                // detects the tick case; e.g. an unticked path fails the remove and is then added.
                if (!selectedPaths.remove(path)) {
                    selectedPaths.add(path);
                }
                // Redraws rows so the checkboxes show the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filebrowser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select) {
            Intent result = new Intent();
            // Preselected paths missing from the media store are still returned, since the set
            // keeps them.
            result.putStringArrayListExtra(SELECTED_IMAGES, new ArrayList<String>(selectedPaths));
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when offered; all three children are reset below, so nothing
            // carries over from the old row.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.list_row_file, parent, false);
            String path = imagePaths.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each side, e.g. a 4000x3000 photo becomes 500x375; decoding
            // happens on every bind.
            options.inSampleSize = 8;
            ((ImageView) row.findViewById(R.id.img_filetype)).setImageBitmap(BitmapFactory.decodeFile(path, options));
            ((TextView) row.findViewById(R.id.filename)).setText(new File(path).getName());
            ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(selectedPaths.contains(path));
            return row;
        }
    }
}
