/*
 * Hosts the file browser. On first creation it starts a FileBrowserFragment at the external
 * storage root with any preselected files from the intent. On recreation it looks up the restored
 * fragment so that back presses still reach it.
 */
package quabefen.allaza.at.filebrowser;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserActivity extends Activity {

	private FileBrowserFragment fragment;

	public static final int FILE_BROWSER_RESULT = 4;

	/**
	 * The fragment implements this and returns true when it consumed the back press, here by
	 * moving to a parent directory.
	 */
	public interface BackPressedListener {

		boolean onBackPressed();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);

		// Only on first creation; otherwise the restored fragment is reused.
		if (savedInstanceState == null) {
			ArrayList<File> selectedFiles = new ArrayList<File>();
			Intent intent = getIntent();
			if (intent != null) {
				selectedFiles = (ArrayList<File>) intent
						.getSerializableExtra(FileBrowserFragment.FILES);
			}
			fragment = FileBrowserFragment.newInstance(Environment
					.getExternalStorageDirectory().getAbsolutePath(),
					selectedFiles);
			getFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		} else {
			fragment = (FileBrowserFragment) getFragmentManager().findFragmentById(R.id.container);
		}

		ActionBar mActionBar = getActionBar();
		mActionBar.setIcon(null);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public void onBackPressed() {
		if (fragment != null) {
			// The default behaviour, which finishes the activity, runs only when the fragment
			// declines, at a directory with no parent.
			if (!fragment.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}

}
