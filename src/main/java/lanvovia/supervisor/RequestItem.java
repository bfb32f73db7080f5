/*
 * Keeps three parallel lists with one entry per value added, so index i refers to the same
 * submission in each. Plain values store null for the name and the content. For files,
 * RequestParameter stores the file name as both the value and the name.
 */
package lanvovia.supervisor;

import java.util.ArrayList;

/**
 * 同じ名前のリクエスト項目の値。アップロードされたファイルはファイル名と内容も持ちます。
 */
public class RequestItem {
    private final ArrayList<String> value = new ArrayList<String>();
    private final ArrayList<String> file_name = new ArrayList<String>();
    private final ArrayList<byte[]> file = new ArrayList<byte[]>();

    /**
     * All three lists grow together, which keeps their sizes equal to getCount. Any index must be
     * below that count.
     */
    void add(String v, String name, byte[] data) {
        value.add(v);
        file_name.add(name);
        file.add(data);
    }
    /** @return 値の数 */
    public int getCount() {
        return value.size();
    }
    /** @return i番目の値。ファイルならファイル名 */
    public String getValue(int i) {
        return value.get(i);
    }
    /** @return i番目のファイル名。ファイルでなければnull */
    public String getFileName(int i) {
        return file_name.get(i);
    }
    /** @return i番目のファイルの内容。ファイルでなければnull */
    public byte[] getFile(int i) {
        return file.get(i);
    }
}
