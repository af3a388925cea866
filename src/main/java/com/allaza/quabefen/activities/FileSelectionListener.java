/*
 * Callback by which a file picker reports a whole new selection or one added file.
 */
package com.allaza.quabefen.activities;

import quabefen.allaza.at.filebrowser.TypedFile;

import java.util.ArrayList;

public interface FileSelectionListener {
    public void onFilesSelected(ArrayList<TypedFile> files);
    public void onFileAdded(TypedFile file);
}
