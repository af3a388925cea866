/*
 * Serializable pairing of a file category with the drawable resource shown for it, which
 * FileAdapter puts on each non-directory row.
 */
package quabefen.allaza.at.filebrowser;

import java.io.Serializable;

public class FileType implements Serializable {

    private FILE_TYPE value;

    private int iconResource;

    public FileType() {
    }

    public FileType(FILE_TYPE value, int iconResource) {
        this.value = value;
        this.iconResource = iconResource;
    }

    public FILE_TYPE getValue() {
        return this.value;
    }

    public void setValue(FILE_TYPE value) {
        this.value = value;
    }

    public int getIconResource() {
        return this.iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    /**
     * Equality and hash depend only on the category, so two instances with different icons are
     * equal. hashCode needs value to be set, and the no-argument constructor leaves it null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileType fileType = (FileType) o;

        if (value != fileType.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
