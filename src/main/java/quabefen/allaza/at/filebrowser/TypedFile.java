/*
 * A File that classifies itself through FileTypeFactory when constructed and derives a lower-case
 * extension and a MIME type string from the result. Each constructor calls init, which reads the
 * category and normalised extension from the name and then fills mimeType through initMimeType.
 * setFileType recomputes the MIME type from the stored extension, while setExtension and
 * setMimeType only assign their own field.
 */
package quabefen.allaza.at.filebrowser;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Locale;

public class TypedFile extends File implements Serializable {

    /**
     * Shared instance from FileTypeFactory. initMimeType calls getValue on it, so it must not be
     * null when that runs.
     */
    private FileType fileType;
    /**
     * After init this holds the extension lower-cased and without its dot, or an empty string when
     * the name has none.
     */
    private String extension = "";
    private String mimeType;

    public TypedFile(File dir, String name) {
        super(dir, name);
        init();
    }

    public TypedFile(String path) {
        super(path);
        init();
    }

    public TypedFile(String dirPath, String name) {
        super(dirPath, name);
        init();
    }

    public TypedFile(URI uri) {
        super(uri);
        init();
    }

    /**
     * Only the path of the given File is kept, and type, extension and MIME type are derived again
     * from it. Values set through the setters on another TypedFile therefore do not carry over.
     */
    public TypedFile(File file){
        this(file.getPath());
        init();
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * Recomputes mimeType from the current extension, overwriting any value given to setMimeType.
     * To change both, call setExtension first.
     */
    public void setFileType(FileType fileType) {
        this.fileType = fileType;
        initMimeType();
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Leaves mimeType alone; a later setFileType call lower-cases this value and builds the MIME
     * type from it.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private void init(){
        // Both calls read the same name, so an empty extension only occurs with the UNKNOWN type,
        // whose MIME type ignores the extension.
        fileType = FileTypeFactory.getFileType(this);
        extension = FileTypeFactory.getNormalisedExtension(this);

        if (extension == null) {
            extension = "";
        }

        // Also lower-cases the factory's upper-case result: Photo.JPG ends with extension jpg and
        // MIME type image/jpg.
        initMimeType();
    }

    private void initMimeType(){
        // Lower-casing happens here rather than in init, so setFileType also normalises the
        // extension field.
        if(extension != null) {
            extension = extension.toLowerCase(Locale.ROOT);
        }

        // A value matching none of these cases leaves mimeType unchanged.
        switch (fileType.getValue()) {
            case IMAGE:
                // The null branches here and below are reached only through setExtension(null)
                // followed by setFileType, because init never leaves the extension null.
                if (extension != null) {
                    mimeType = "image/" + extension;
                } else {
                    mimeType = "image/*";
                }
                break;
            case TEXT:
                mimeType = "text/*";
                break;
            case VCARD:
                if (extension != null) {
                    mimeType = "text/" + extension;
                } else {
                    mimeType = "text/*";
                }
                break;
            case AUDIO:
                if (extension != null) {
                    mimeType = "audio/" + extension;
                } else {
                    mimeType = "audio/*";
                }
                break;
            case CSS:
                mimeType = "text/css";
                break;
            case HTML:
                mimeType = "text/html";
                break;
            case PDF:
                mimeType = "application/pdf";
                break;
            case SPREADSHEET:
                if (extension != null) {
                    // Only xls and xlsx get dedicated types. Others are built from the extension,
                    // so ods gives application/ods.
                    if (extension.equalsIgnoreCase("XLS")) {
                        mimeType = "application/vnd.ms-excel";
                    } else if (extension.equalsIgnoreCase("XLSX")) {
                        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    } else {
                        mimeType = "application/" + extension;
                    }
                } else {
                    mimeType = "application/*";
                }
                break;
            case VIDEO:
                if (extension != null) {
                    mimeType = "video/" + extension;
                } else {
                    mimeType = "video/*";
                }
                break;
            case WORD:
                if (extension != null) {
                    // For example, rtf gives application/rtf and wps gives application/wps.
                    if (extension.equalsIgnoreCase("DOC")) {
                        mimeType = "application/msword";
                    } else if (extension.equalsIgnoreCase("DOCX")) {
                        mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    } else if (extension.equalsIgnoreCase("ODT")) {
                        mimeType = "application/vnd.oasis.opendocument.text";
                    } else {
                        mimeType = "application/" + extension;
                    }
                } else {
                    mimeType = "application/*";
                }
                break;
            case ARCHIVE:
                if (extension != null) {
                    // The extension is used as the subtype, so zip gives application/zip and gz
                    // gives application/gz.
                    mimeType = "application/" + extension;
                } else {
                    mimeType = "application/*";
                }
                break;
            case PRESENTATION:
                if (extension != null) {
                    // pps and ppt share one type; pptx has its own.
                    if (extension.equalsIgnoreCase("PPS") || extension.equalsIgnoreCase("PPT")) {
                        mimeType = "application/vnd.ms-powerpoint";
                    } else if (extension.equalsIgnoreCase("PPTX")) {
                        mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    } else {
                        mimeType = "application/" + extension;
                    }
                } else {
                    mimeType = "application/*";
                }
                break;
            case UNKNOWN:
                // Reached for names with no extension or one missing from the factory's table.
                mimeType = "*/*";
                break;
        }
    }

}
