/*
 * Orders files for the browser list: nulls first, then directories before plain files, and within
 * each group by name ignoring case. For example, a directory named "zeta" sorts before a file
 * "Alpha.txt", while the files "apple" and "Banana" sort in that order.
 */
package quabefen.allaza.at.filebrowser;

import java.io.File;
import java.util.Comparator;

public class AlphabeticalFileComparator implements Comparator<File> {
    @Override
    public int compare(File file1, File file2) {

        int comparison = 0;

        if (file1 == null && file2 == null) {
            comparison = 0;
        } else if (file1 == null) {
            comparison = -1;
        } else if (file2 == null) {
            comparison = 1;
        } else if ((file1.isDirectory() && file2.isDirectory())) {

            comparison = file1.getName().compareToIgnoreCase(file2.getName());

        } else if (file1.isDirectory() && !file2.isDirectory()) {

            comparison = -1;

        } else if (!file1.isDirectory() && file2.isDirectory()) {

            comparison = 1;

        } else {

            comparison = file1.getName().compareToIgnoreCase(file2.getName());
        }

        return comparison;
    }
}
