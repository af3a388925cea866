/*
 * Hosts the contact picker screen: on first creation it reads preselected contact URIs from the
 * launching intent, gives them to a new ContactPickerFragment placed in the container, and then
 * sets the action bar to show the title and up navigation without an icon.
 */
package quabefen.allaza.at.contactpicker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class ContactPickerActivity extends Activity {

	private ContactPickerFragment fragment;

	public static final String SELECTED_CONTACTS = "SELECTED_CONTACTS";

	public static final int CONTACT_RESULT = 244;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_picker);

		if (savedInstanceState == null) {
			ArrayList<Uri> selectedFiles = new ArrayList<Uri>();
			Intent intent = getIntent();
			if (intent != null) {
				// Callers pass an ArrayList of Uri under the SELECTED_CONTACTS key; when that
				// extra is missing, getSerializableExtra returns null and the empty list is
				// replaced by null.
				selectedFiles = (ArrayList<Uri>) intent
						.getSerializableExtra(ContactPickerActivity.SELECTED_CONTACTS);
			}
			fragment = ContactPickerFragment.newInstance(selectedFiles);
			getFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setIcon(null);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
	}

}
