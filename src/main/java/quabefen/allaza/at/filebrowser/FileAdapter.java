/*
 * Feeds file rows to a list view: each row shows an icon, the name, a size or child count, and the
 * last-modified time, plus a checkbox for plain files when selectable mode is on. The adapter
 * keeps its own list reference for getItem and getCount and also loads the same items into the
 * ArrayAdapter base; setFiles sorts the new list and replaces both. Selection is a set of
 * TypedFile changed by checkbox clicks and by toggleSelectedFile, so membership depends on
 * TypedFile's equals and hashCode.
 */
package quabefen.allaza.at.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileAdapter extends ArrayAdapter<TypedFile> {

    private int resId;
    private List<TypedFile> files;

    private Set<TypedFile> selectedFiles = new HashSet<TypedFile>();

    private boolean selectableMode = false;

    /**
     * The formatter, calendar and comparator are static, so all adapter instances share them, and
     * each row bind overwrites the same calendar.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy HH:mm");

    private static GregorianCalendar calendar = new GregorianCalendar();

    private static AlphabeticalFileComparator comparator = new AlphabeticalFileComparator();

    public FileAdapter(Context context, int resource, List<TypedFile> objects, List<TypedFile> selectedFiles) {
        super(context, resource, objects);
        this.resId = resource;
        this.files = objects;
        if (selectedFiles != null) {
            this.selectedFiles = new HashSet<TypedFile>(selectedFiles);
        }
    }

    /**
     * Steps between units by 1024 and rounds to whole numbers. For example, 1536 bytes gives 1.5,
     * shown as "2 KB"; 1048576 bytes gives exactly 1024.0, which is not above 1024, so it shows
     * "1024 KB", while one byte more gives "1 MB".
     */
    private static String getFileSizeString(long size) {
        String sizeString = "";

        if (size < 1024) {
            sizeString = Math.round(size) + " bytes";
        } else {
            double result = size / 1024.0;
            if (result > 1024.0) {
                sizeString = Math.round(result / 1024.0) + " MB";
            } else {
                sizeString = Math.round(result) + " KB";
            }
        }
        return sizeString;
    }

    @Override
    public TypedFile getItem(int i) {
        return files.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final TypedFile file = files.get(position);

        ViewHolder holder;
        if (v == null) {

            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resId, null);

            holder.fileIcon = (ImageView) v.findViewById(R.id.file_icon);
            holder.name = (TextView) v.findViewById(R.id.name_textview);
            holder.size = (TextView) v.findViewById(R.id.size_textview);
            holder.date = (TextView) v.findViewById(R.id.date_textview);
            holder.checkbox = (CheckBox) v.findViewById(R.id.file_checkbox);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (file.isDirectory()) {
            // INVISIBLE keeps the checkbox's space in the row. A folder's size column shows its
            // child count instead, which is 0 when listFiles returns null.
            holder.checkbox.setVisibility(View.INVISIBLE);
            holder.fileIcon.setImageResource(R.drawable.icon_folder);

            int numChildren;
            File[] children = file.listFiles();
            if (children != null) {
                numChildren = children.length;
            } else {
                numChildren = 0;
            }
            if (numChildren == 1) {
                holder.size.setText(numChildren + " item");
            } else {
                holder.size.setText(numChildren + " items");
            }

        } else {
            holder.fileIcon.setImageResource(file.getFileType().getIconResource());
            holder.size.setText(getFileSizeString(file.length()));

            if (this.selectableMode) {

                holder.checkbox.setVisibility(View.VISIBLE);

                // Keeping the checkbox unfocusable lets the list still deliver item clicks for the
                // row.
                holder.checkbox.setFocusable(false);

                // The listener is replaced before setChecked runs, so a recycled row's old
                // listener, which is bound to another position, never fires with this row's state.
                // The new listener only adds a file already in the set or removes one already
                // absent, so the set is left unchanged.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        TypedFile f = files.get(position);
                        if (isChecked) {
                            selectedFiles.add(f);
                        } else {
                            selectedFiles.remove(f);
                        }
                    }
                });

                if (selectedFiles.contains(file)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }

            } else {
                // GONE drops the checkbox's space entirely when selection is off, unlike the
                // INVISIBLE used for folders.
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        holder.name.setText(file.getName());
        calendar.setTimeInMillis(file.lastModified());
        holder.date.setText(sdf.format(calendar.getTime()));

        // The fragment's click handler rebuilds the clicked file from this path.
        holder.absolutePath = file.getAbsolutePath();
        
        v.setTag(holder);

        return v;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public void setFiles(List<TypedFile> files) {
        super.clear();
        // The sort happens in place on the caller's list, which then becomes the adapter's own
        // list, so later changes to that list show through getItem and getCount.
        Collections.sort(files, comparator);
        this.files = files;
        super.addAll(files);
        notifyDataSetChanged();
    }

    public void setSelectableMode(boolean selectable) {
        this.selectableMode = selectable;
    }

    public List<TypedFile> getSelectedFiles() {
        return new ArrayList<TypedFile>(selectedFiles);
    }

    /**
     * Passing null clears the selection. In both cases the set is a fresh copy, and the rebind
     * refreshes every visible checkbox.
     */
    public void setSelectedFiles(List<TypedFile> files) {
        if (files != null) {
            this.selectedFiles = new HashSet<TypedFile>(files);
        } else {
            this.selectedFiles = new HashSet<TypedFile>();
        }
        notifyDataSetChanged();
    }

    public void toggleSelectedFile(TypedFile f) {
        if (selectedFiles.contains(f)) {
            selectedFiles.remove(f);
        } else {
            selectedFiles.add(f);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public String absolutePath;
        public ImageView fileIcon;
        public TextView name;
        public TextView size;
        public TextView date;
        public CheckBox checkbox;
    }

}
