/*
 * Enumerates the file categories the browser tells apart, each carrying a fixed integer code from
 * 0 to 12 in declaration order.
 */
package quabefen.allaza.at.filebrowser;

public enum FILE_TYPE {

    IMAGE(0), TEXT(1), VCARD(2), AUDIO(3), CSS(4), HTML(5), PDF(6), SPREADSHEET(7), VIDEO(8), WORD(9), ARCHIVE(10), PRESENTATION(11), UNKNOWN(12);

    private final int fileType;

    private FILE_TYPE(final int type) {
        this.fileType = type;
    }

    public int getValue() {
        return fileType;
    }

}
