/*
 * Lists files with a name, a size text and a type icon, and keeps a set of checked row positions
 * for the caller. Rows are bound from the files field while the row count comes from the base
 * adapter's own copy, so both must hold the same files; the constructor and setFiles fill them
 * together.
 */
package com.allaza.quabefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quabefen.allaza.at.quabefen.R;
import quabefen.allaza.at.filebrowser.FileTypeFactory;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.utils.FileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilesAdapter extends ArrayAdapter<TypedFile>
{
	/**
	 * Held by reference; getView indexes it with the position the base adapter's count allows.
	 */
	List<TypedFile> files = new ArrayList<TypedFile>(); 
	/**
	 * Plain row indexes, not tied to particular files; setFiles leaves them unchanged.
	 */
	private Set<Integer> checkedPositions = new HashSet<Integer>();

	public FilesAdapter(Context context, List<TypedFile> objects)
	{
		// The base adapter keeps its own copy, so setFiles never empties the caller's list.
		super(context, R.layout.list_row_file, new ArrayList<TypedFile>(objects));
		files = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
	    if (convertView == null) 
		{
	    	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
	        convertView = inflater.inflate(R.layout.list_row_file, parent, false);
	        holder = new ViewHolder();
	        holder.imagetype = (ImageView) convertView.findViewById(R.id.img_filetype);
	        holder.filename = (TextView) convertView.findViewById(R.id.filename);
	        holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
	    } 
		else 
	    	holder = (ViewHolder) convertView.getTag();
	    
	    TypedFile f = files.get(position);

        holder.filename.setText(f.getName());
        
        // Size text and icon are worked out anew on every bind.
        holder.filesize.setText(FileHelper.getFileSizeString(f.length()));
        holder.imagetype.setImageResource(FileTypeFactory.getFileType(f).getIconResource());
        
        convertView.setTag(holder);
        
        return convertView;
	}

	public void setFiles(List<TypedFile> items) 
	{
		// The same list passed again is taken in again, with any changes made inside it.
		super.clear();
		files = items;
		// The base clear and addAll each notify the list by default, so the list refreshes with no
		// explicit call.
		super.addAll(files);
	}
	
	public void setCheckedPosition(int position, boolean checked) 
	{
		// Checking a position already checked, or unchecking one that is not, changes nothing.
		if(checked) checkedPositions.add(position);
		else checkedPositions.remove(position);
	}

	public Set<Integer> getCheckedPositions()
	{
		// Returns the live set, so the caller sees later changes and any change it makes reaches
		// the adapter.
		return checkedPositions;
	}
	
	public static class ViewHolder 
    {
        public TextView filesize;
        public ImageView imagetype;
        public TextView filename;
    }
}
