/*
 * Binds a contacts cursor to checkable rows and tracks which contacts are selected, keyed by each
 * contact's vCard URI built from its lookup key. The selection starts from a list the caller
 * supplies, changes through toggleSelectedContact, and is read back as a list copy. Each toggle
 * asks the list to rebind, so every visible checkbox is redrawn from the set rather than keeping
 * its own state.
 */
package quabefen.allaza.at.contactpicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactPickerAdapter extends CursorAdapter {

	/**
	 * Starts empty so that a null initial list still leaves a usable set; duplicates in the
	 * initial list collapse to one entry.
	 */
	private Set<Uri> selectedVCardUris = new HashSet<Uri>();

	public ContactPickerAdapter(Context context, Cursor c, int flags,
			List<Uri> selectedVCardUris) {
		super(context, c, flags);
		initSelectedContacts(selectedVCardUris);
	}

	public ContactPickerAdapter(Context context, Cursor c, boolean autoRequery,
			List<Uri> selectedVCardUris) {
		super(context, c, autoRequery);
		initSelectedContacts(selectedVCardUris);
	}

	private void initSelectedContacts(List<Uri> selectedVCardUris) {
		if (selectedVCardUris != null) {
			this.selectedVCardUris = new HashSet<Uri>(selectedVCardUris);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.contact_row, parent, false);

		// The holder caches the row's child views so bindView can reuse them on recycled rows
		// without looking them up again.
		ViewHolder holder = new ViewHolder();
		holder.contactImageView = (ImageView) view
				.findViewById(R.id.contact_image);
		holder.nameTextView = (TextView) view.findViewById(R.id.name_textview);
		holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		if (cursor != null) {
			// The cursor must carry the PHOTO_URI, DISPLAY_NAME and LOOKUP_KEY columns. A contact
			// without a photo gets the default user drawable, which also replaces the image left
			// over from a recycled row.
			if (!cursor.isNull((cursor
					.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)))) {
				Uri photoUri = Uri
						.parse(cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
				holder.contactImageView.setImageURI(photoUri);
			} else {
				holder.contactImageView.setImageResource(R.drawable.user);
			}

			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			holder.nameTextView.setText(name);

			String lookupKey = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			// The lookup key is appended to the vCard content URI as one path segment; the result
			// must equal a stored URI exactly for the checkbox to show as checked.
			holder.vCardUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

			if (selectedVCardUris.contains(holder.vCardUri)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
		}
	}

	public void toggleSelectedContact(Uri contact) {
		if (selectedVCardUris.contains(contact)) {
			selectedVCardUris.remove(contact);
		} else {
			selectedVCardUris.add(contact);
		}
		notifyDataSetChanged();
	}

	public List<Uri> getSelectedVCardUris() {
		return new ArrayList<Uri>(selectedVCardUris);
	}

	public static class ViewHolder {
		public Uri vCardUri;
		public ImageView contactImageView;
		public TextView nameTextView;
		public CheckBox checkbox;
	}

}
