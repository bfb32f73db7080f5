/*
 * Serves a fixed plain-text body as a download through Downloadable, with a Last-Modified date
 * fixed when the class is loaded. outputMain records whether the request has an item fail, and
 * getInputStream throws a PageException when that flag is set. The stream therefore reflects the
 * most recent outputMain call. The page is never added to the history.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageException;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;

/**
 * data.txt: a text download, last modified when the example started; with the item fail its
 * getInputStream throws.
 */
public class DownloadPage extends ExamplePage implements Downloadable {
    private static final long serialVersionUID = 1L;
    /**
     * Created once when the class loads, so every response reports the same date, which HTTPDate
     * truncates to whole seconds.
     */
    static final HTTPDate MODIFIED = new HTTPDate(new Date());
    private boolean fail_f;

    public PageID getID() {
        return PageType.DOWNLOAD;
    }
    public String getAliasURI() {
        return "data.txt";
    }
    public boolean isAllowHistoryAdd() {
        return false;
    }
    public String getContentType() {
        return "text/plain; charset=UTF-8";
    }
    public HTTPDate getLastModified() {
        return MODIFIED;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        return fw;
    }
    public Page outputMain(Page from, RequestParameter req) {
        // Only the presence of the item counts; any value, even an empty one, sets the flag.
        fail_f = req.getItem("fail") != null;
        return null;
    }
    public InputStream getInputStream() throws PageException {
        if (fail_f)
            throw new PageException("download failed");
        // The text is plain ASCII, so the default-charset bytes match the declared UTF-8.
        return new ByteArrayInputStream("lanvovia example data\n".getBytes());
    }
    public void write(PrintWriter w) {
    }
}
