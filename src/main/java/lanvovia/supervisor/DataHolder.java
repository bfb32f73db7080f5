/*
 * Per-request bundle that keeps the original servlet request and the Supervisor; session data,
 * request parameters and the response are assigned afterwards. As ServerInformation it answers
 * from those parts: the factory from the Supervisor, the sequencer and history set from the
 * session data, and the names from the request. data must be set before getTransactionSequencer or
 * getHistorySet is called, and response must be set before encodeURL.
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * 1リクエストの処理中のデータ。
 */
class DataHolder implements ServerInformation {
    private final Supervisor sv;
    private final HttpServletRequest org;
    SessionData data;
    RequestParameter request;
    HttpServletResponse response;
    /** リクエスト前に使えるセッションデータがなかった */
    boolean session_null;
    private boolean search_f;

    DataHolder(Supervisor sv, HttpServletRequest req) {
        this.sv = sv;
        org = req;
    }
    HttpServletRequest getRequest() {
        return org;
    }
    void setSearchEngine(boolean flag) {
        search_f = flag;
    }
    public boolean isSearchEngine() {
        return search_f;
    }
    public PageFactory getPageFactory() {
        return sv.getPageFactory();
    }
    public TransactionSequencer getTransactionSequencer() {
        return data.seq;
    }
    public String getServerName() {
        return org.getServerName();
    }
    public String getContextPath() {
        return org.getContextPath();
    }
    public HistorySet getHistorySet() {
        return data.hist;
    }
    /**
     * セッションIDをURIに埋め込みます(Cookieでセッションを追えない場合)。
     */
    String encodeURL(String uri, Page page) {
        // page is not used here; the servlet container decides whether the session ID is added to
        // the URI.
        return response.encodeURL(uri);
    }
}
