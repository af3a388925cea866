/*
 * Maps a file name to a shared FileType category by its last extension. A static initializer first
 * builds one FileType per category, each paired with an Android drawable resource, and then fills
 * an extension table from the upper-case constants, so every lookup returns one of those shared
 * instances. getFileType takes the text after the last dot of the name, strips the dot and
 * upper-cases it, then looks it up in that table. Names with no extension, or an unlisted one, get
 * the UNKNOWN entry. getNormalisedExtension runs the same extraction and normalisation but returns
 * the bare key, or null.
 */
package quabefen.allaza.at.filebrowser;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileTypeFactory {

    /**
     * Keys for extensionToCategory, upper case because lookups upper-case the extension before
     * matching. CSV, HTML, SITX and TGA sit outside the commented groups but are still mapped
     * below, to text, HTML, archive and image.
     */
    public static final String CSV = "CSV";
    public static final String HTML = "HTML";
    public static final String SITX = "SITX";
    public static final String TGA = "TGA";

    /**
     * 图像
     */
    public static final String BMP = "BMP";
    public static final String DDS = "DDS";
    public static final String GIF = "GIF";
    public static final String JPG = "JPG";
    public static final String JPEG = "JPEG";
    public static final String PNG = "PNG";
    public static final String PSD = "PSD";
    public static final String PSPIMAGE = "PSPIMAGE";
    public static final String THM = "THM";
    public static final String TIF = "TIF";
    public static final String TIFF = "TIFF";
    public static final String YUV = "YUV";
    public static final String AI = "AI";
    public static final String EPS = "EPS";
    public static final String SVG = "SVG";

    /**
     * VCARD
     */
    public static final String VCF = "VCF";
    /**
     * 音频
     */
    public static final String AIF = "AIF";
    public static final String IFF = "IFF";
    public static final String M3U = "M3U";
    public static final String M4A = "M4A";
    public static final String MID = "MID";
    public static final String MP3 = "MP3";
    public static final String MPA = "MPA";
    public static final String RA = "RA";
    public static final String WAV = "WAV";
    public static final String WMA = "WMA";

    /**
     * 压缩文件
     */
    public static final String _7Z = "7Z";
    public static final String CBR = "CBR";
    public static final String DEB = "DEB";
    public static final String GZ = "GZ";
    public static final String PKG = "PKG";
    public static final String RAR = "RAR";
    public static final String RPM = "RPM";
    /**
     * Unlike the other keys this one contains a dot, while getFileExtension keeps only the text
     * after the last dot, so a name such as backup.tar.gz is looked up as GZ.
     */
    public static final String TARGZ = "TAR.GZ";
    public static final String ZIP = "ZIP";
    public static final String ZIPX = "ZIPX";
    /**
     * 视频
     */
    public static final String _3G2 = "3G2";
    public static final String _3GP= "3GP";
    public static final String ASF = "ASF";
    public static final String ASX = "ASX";
    public static final String AVI = "AVI";
    public static final String FLV = "FLV";
    public static final String M4V = "M4V";
    public static final String MOV = "MOV";
    public static final String MP4 = "MP4";
    public static final String MPG = "MPG";
    public static final String RM = "RM";
    public static final String SRT = "SRT";
    public static final String SWF = "SWF";
    public static final String VOB = "VOB";
    public static final String WMV = "WMV";

    /**
     * PDF gets a category of its own below, while TEX is mapped to text.
     */
    public static final String PDF = "PDF";
    public static final String TEX = "TEX";
    /**
     * 表格
     */
    public static final String NUMBERS = "NUMBERS";
    public static final String ODS = "ODS";
    public static final String XLS = "XLS";
    public static final String XLSX = "XLSX";
    /**
     * Declared with the table formats but mapped to the TEXT category in the static block.
     */
    public static final String XML= "XML";
    /**
     * Powerpoint
     */
    public static final String PPS = "PPS";
    public static final String PPT = "PPT";
    public static final String PPTX = "PPTX";
    /**
     * WORD
     */
    public static final String DOC = "DOC";
    public static final String DOCX = "DOCX";
    /**
     * Grouped with the word formats and mapped to the WORD category below.
     */
    public static final String MSG = "MSG";
    public static final String ODT = "ODT";
    public static final String PAGES = "PAGES";
    public static final String RTF= "RTF";
    public static final String WPD = "WPD";
    public static final String WPS = "WPS";
    /**
     * Text
     */
    public static final String LOG = "LOG";
    public static final String TXT = "TXT";
    public static final String CSS = "CSS";

    /**
     * Key under which the fallback category is stored; getFileType returns that entry for any name
     * it cannot match.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * One shared FileType per category. It is filled first in the static block because
     * extensionToCategory stores references to these instances.
     */
    private static Map<FILE_TYPE, FileType> fileCategories = new HashMap<>();
    /**
     * Maps an upper-case extension without its dot to one of the shared instances in
     * fileCategories, so many keys point at the same object. Both maps are only written in this
     * class's static initializer.
     */
    private static Map<String, FileType> extensionToCategory = new HashMap<>();

    static {
        // These entries must stay ahead of the extension entries: getFileCategory reads
        // fileCategories, and any category not yet added here would be stored as null in
        // extensionToCategory.
        fileCategories.put(FILE_TYPE.IMAGE, new FileType(FILE_TYPE.IMAGE, R.drawable.file_image));
        fileCategories.put(FILE_TYPE.TEXT, new FileType(FILE_TYPE.TEXT, R.drawable.file_text));
        fileCategories.put(FILE_TYPE.VCARD, new FileType(FILE_TYPE.VCARD, R.drawable.file_vcf));
        fileCategories.put(FILE_TYPE.AUDIO, new FileType(FILE_TYPE.AUDIO, R.drawable.file_audio));
        fileCategories.put(FILE_TYPE.CSS, new FileType(FILE_TYPE.CSS, R.drawable.file_css));
        fileCategories.put(FILE_TYPE.HTML, new FileType(FILE_TYPE.HTML, R.drawable.file_html));
        fileCategories.put(FILE_TYPE.PDF, new FileType(FILE_TYPE.PDF, R.drawable.file_pdf));
        fileCategories.put(FILE_TYPE.SPREADSHEET, new FileType(FILE_TYPE.SPREADSHEET, R.drawable.file_spreadsheet));
        fileCategories.put(FILE_TYPE.VIDEO, new FileType(FILE_TYPE.VIDEO, R.drawable.file_video));
        fileCategories.put(FILE_TYPE.WORD, new FileType(FILE_TYPE.WORD, R.drawable.file_word));
        fileCategories.put(FILE_TYPE.ARCHIVE, new FileType(FILE_TYPE.ARCHIVE, R.drawable.file_archive));
        // Presentations reuse the drawable of UNKNOWN but stay a separate FileType, so TypedFile
        // still gives them PowerPoint MIME types.
        fileCategories.put(FILE_TYPE.PRESENTATION, new FileType(FILE_TYPE.PRESENTATION, R.drawable.file_unknown));
        fileCategories.put(FILE_TYPE.UNKNOWN, new FileType(FILE_TYPE.UNKNOWN, R.drawable.file_unknown));

        //Fill the Map
        extensionToCategory.put(UNKNOWN, getFileCategory(FILE_TYPE.UNKNOWN));
        //Images
        extensionToCategory.put(BMP, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(DDS, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(GIF, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(JPG, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(JPEG, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(PNG, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(PSD, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(PSPIMAGE, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(TGA, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(THM, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(TIF, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(TIFF, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(YUV, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(AI, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(EPS, getFileCategory(FILE_TYPE.IMAGE));
        extensionToCategory.put(SVG, getFileCategory(FILE_TYPE.IMAGE));
        //VCard
        extensionToCategory.put(VCF, getFileCategory(FILE_TYPE.VCARD));
        //Audio
        extensionToCategory.put(AIF, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(IFF, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(AIF, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(M3U, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(M4A, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(MID, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(MP3, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(MPA, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(RA, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(WAV, getFileCategory(FILE_TYPE.AUDIO));
        extensionToCategory.put(WMA, getFileCategory(FILE_TYPE.AUDIO));
        //Video
        extensionToCategory.put(_3G2, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(_3GP, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(ASF, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(ASX, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(AVI, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(FLV, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(M4V, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(MOV, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(MP4, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(MPG, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(RM, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(SRT, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(SWF, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(VOB, getFileCategory(FILE_TYPE.VIDEO));
        extensionToCategory.put(WMV, getFileCategory(FILE_TYPE.VIDEO));
        //Text Codes
        extensionToCategory.put(CSS, getFileCategory(FILE_TYPE.CSS));
        extensionToCategory.put(HTML, getFileCategory(FILE_TYPE.HTML));
        extensionToCategory.put(PDF, getFileCategory(FILE_TYPE.PDF));
        //tables
        extensionToCategory.put(XLSX, getFileCategory(FILE_TYPE.SPREADSHEET));
        extensionToCategory.put(XLS, getFileCategory(FILE_TYPE.SPREADSHEET));
        extensionToCategory.put(NUMBERS, getFileCategory(FILE_TYPE.SPREADSHEET));
        extensionToCategory.put(ODS, getFileCategory(FILE_TYPE.SPREADSHEET));
        //word
        extensionToCategory.put(DOCX, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(DOC, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(MSG, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(ODT, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(PAGES, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(RTF, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(WPD, getFileCategory(FILE_TYPE.WORD));
        extensionToCategory.put(WPS, getFileCategory(FILE_TYPE.WORD));
        //Text
        extensionToCategory.put(TXT, getFileCategory(FILE_TYPE.TEXT));
        extensionToCategory.put(LOG, getFileCategory(FILE_TYPE.TEXT));
        extensionToCategory.put(TEX, getFileCategory(FILE_TYPE.TEXT));
        extensionToCategory.put(CSV, getFileCategory(FILE_TYPE.TEXT));
        extensionToCategory.put(XML, getFileCategory(FILE_TYPE.TEXT));
        //PPT
        extensionToCategory.put(PPS, getFileCategory(FILE_TYPE.PRESENTATION));
        extensionToCategory.put(PPT, getFileCategory(FILE_TYPE.PRESENTATION));
        extensionToCategory.put(PPTX, getFileCategory(FILE_TYPE.PRESENTATION));
        //Archives
        extensionToCategory.put(_7Z, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(CBR, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(DEB, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(GZ, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(PKG, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(RAR, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(RPM, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(SITX, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(TARGZ, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(ZIP, getFileCategory(FILE_TYPE.ARCHIVE));
        extensionToCategory.put(ZIPX, getFileCategory(FILE_TYPE.ARCHIVE));
    }

    /**
     * Returns the shared instance for a category, or null if the static block added none for it.
     */
    private static FileType getFileCategory(FILE_TYPE category){
        return fileCategories.get(category);
    }

    /**
     * Only File.getName(), the last path component, is examined, so a directory named photos.jpg
     * is classed as an image.
     */
    public static FileType getFileType(File f){
        return getFileType(f.getName());
    }

    /**
     * 去掉小数点，并转为大写（例如：.3gp 变为 3GP）
     * @param extension
     * @return
     */
    private static String normaliseExtension(String extension){
        // Removes every dot, not just a leading one. Input from getFileExtension has exactly one
        // dot, at index 0, because it starts at the last dot of the name.
        if(extension.contains(".")){
            extension = extension.replace(".","");
        }

        // Locale.ROOT keeps upper-casing independent of the device language, so in a locale with a
        // special rule for the letter i, gif still becomes the key GIF.
        return extension.toUpperCase(Locale.ROOT);

    }

    /**
     * Returns null, not an empty string, when the name has no usable extension.
     */
    public static String getNormalisedExtension(File f){
        // This uses the same extraction as getFileType, so a null result here goes with the
        // UNKNOWN category there. For example, report.pdf gives .pdf and then PDF, while README
        // gives null.
        String ext = getFileExtension(f.getName());
        if(ext!=null && !ext.isEmpty()) return normaliseExtension(ext);

        return null;
    }

    /**
     * Returns the suffix starting at the last dot, dot included, or null when there is no dot or
     * the dot is the final character. For example, a.tar.gz gives .gz and notes. gives null, while
     * .bashrc gives .bashrc because a dot at index 0 still counts.
     */
    private static String getFileExtension(String filename){
        int t = filename.lastIndexOf(".");
        if(t>-1 && t!= filename.length()-1){
            return filename.substring(t,filename.length());
        }

        return null;
    }

    /**
     * Chains getFileExtension, normaliseExtension and extensionToCategory. Every miss falls
     * through to the UNKNOWN entry: no dot, a trailing dot, or an extension missing from the
     * table. For example, Clip.MP4 gives .MP4, then MP4, then the shared VIDEO instance.
     */
    public static FileType getFileType(String fileName){
        String extension = getFileExtension(fileName);

        if(extension != null && !extension.isEmpty()){
            extension = normaliseExtension(extension);

            // The containsKey check makes an unlisted extension fall to the UNKNOWN return below
            // instead of yielding null from get.
            if(extension!= null && !extension.isEmpty() && extensionToCategory.containsKey(extension)){
                return extensionToCategory.get(extension);
            }
        }

        return extensionToCategory.get(UNKNOWN);
    }
}
