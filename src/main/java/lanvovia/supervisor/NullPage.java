/*
 * Abstract empty page used for forwards. It has no content type, charset, id or output, asks for
 * the history to be cleared, refuses history adds, and is built on the ROOT history key.
 * OutputCall treats a NullPage given as the last page as no last page.
 */
package lanvovia.supervisor;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import lanvovia.Page;

/**
 * フォワードのためのカラのページ
 */
public abstract class NullPage extends Page {
    public final String getContentType() {
        return null;
    }
    public final String getCharset() {
        return null;
    }
    public final PageID getID() {
        return null;
    }
    public final Page output(Page from, RequestParameter req) throws PageException {
        return null;
    }
    public void write(PrintWriter w) throws UnsupportedEncodingException, URISyntaxException {
    }
    public final boolean isHistoryClear() {
        return true;
    }
    public final boolean isAllowHistoryAdd() {
        return false;
    }
    public final void init() {
    }
    public final String getAliasURI() {
        return null;
    }
    public final int getUploadMaxBytes() {
        return 0;
    }
    public final boolean isCheckRepeatSameRequest() {
        return false;
    }
    public AjaxSupport getAjaxSupport() {
        return AjaxSupport.NO;
    }
    public void firstOutput(RequestParameter req) throws PageException {
    }
    /** ルートの履歴キーで生成する */
    public NullPage() {
        // Key 0 is the history that the HistorySet constructor creates first.
        setHistoryKey(HistorySet.ROOT);
    }
}
