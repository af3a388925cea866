/*
 * Contact list whose ticked entries come back as vCard uris: the arguments carry the preselected
 * uris, onActivityCreated queries all contacts sorted by display name and hands the cursor and
 * selection to the adapter, a list tap toggles the tapped row's uri, and the select menu item sets
 * the result and finishes the activity.
 */
package quabefen.allaza.at.contactpicker;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the device's contacts; a tap ticks or unticks one, and the select item returns the vCard
 * uris of the ticked contacts under SELECTED_CONTACTS.
 */
public class ContactPickerFragment extends ListFragment {

    private static final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.LOOKUP_KEY};

    private ContactPickerAdapter adapter;

    /**
     * The preselected uris travel as a serializable argument and are read back in
     * onActivityCreated.
     */
    public static ContactPickerFragment newInstance(ArrayList<Uri> selectedContacts) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ContactPickerActivity.SELECTED_CONTACTS, selectedContacts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No selection filter, so every contact is listed, ordered by display name.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        adapter = new ContactPickerAdapter(getActivity(), cursor, 0,
                (ArrayList<Uri>) getArguments().getSerializable(ContactPickerActivity.SELECTED_CONTACTS));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The uri comes from the row's ViewHolder tag, so rows must be bound by
        // ContactPickerAdapter.
        adapter.toggleSelectedContact(((ContactPickerAdapter.ViewHolder) v.getTag()).vCardUri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the file browser menu, whose select item is handled below.
        inflater.inflate(R.menu.menu_filebrowser, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select) {
            Intent intent = new Intent();
            // The selection is returned as an ArrayList under the same key the arguments use.
            intent.putExtra(ContactPickerActivity.SELECTED_CONTACTS, new ArrayList<Uri>(adapter.getSelectedVCardUris()));
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
