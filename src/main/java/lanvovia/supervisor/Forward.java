/*
 * Describes where a request goes next: a PageID to show, a status code to return, or a URI to
 * redirect to. Flags say whether history pages are reused and whether output starts from the first
 * output. getAjaxForward and makeOutput choose the output path, and subclasses such as Feedback
 * and Popup override them. Action applies results that are not pages: cookies first, then either
 * the status or a redirect.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * 遷移。ページへの遷移、ステータスコードの返却、アプリ外のURIへの離脱のいずれかです。
 */
public class Forward implements Serializable {
    private static final long serialVersionUID = 1L;
    private PageID id;
    private int status;
    private URI uri;
    private boolean leave_f;
    private boolean refresh_f;
    /** 履歴上の既存ページを再利用する */
    boolean history_f = true;
    /** 入力前に渡されたデフォルトの遷移 */
    boolean weak_f;
    /** 応答後にセッションを破棄する場合にtrue */
    public boolean session_clear_f;
    /** 応答で送るCookie */
    ArrayList<Cookie> out_cookie;

    Forward() {
    }
    /**
     * ステータスコードを返す遷移。
     * @param status HTTPステータス
     */
    public Forward(int status) {
        this.status = status;
    }
    /**
     * アプリ外のURIへ離脱する遷移。
     * @param uri 遷移先
     */
    public Forward(URI uri) {
        this(uri, true);
    }
    /**
     * Package-private form that lets the caller choose leave_f; the public URI constructor always
     * passes true.
     */
    Forward(URI uri, boolean leave_f) {
        this.uri = uri;
        this.leave_f = leave_f;
    }
    /**
     * ページへの遷移。初回出力から行います。
     * @param id 遷移先
     */
    public Forward(PageID id) {
        // Same as Forward(id, true, true): pages in the history are reused and output starts from
        // the first output.
        this(id, true, true);
    }
    /**
     * @param id 遷移先
     * @param history_f 履歴上のページを再利用する場合にtrue
     * @param refresh_f 初回出力から行う場合にtrue
     */
    public Forward(PageID id, boolean history_f, boolean refresh_f) {
        this.id = id;
        this.history_f = history_f;
        this.refresh_f = refresh_f;
    }
    /**
     * 遷移先ページの親ページへの遷移。
     */
    Forward(PageFactory pf, PageID id, boolean history_f, boolean refresh_f) {
        this(id, history_f, refresh_f);
        Page p = pf.getPage(id);
        if (p != null) {
            this.id = p.getParentPage().getID();
            pf.returnPage(p);
        }
    }
    /**
     * 応答で送るCookieを追加します。
     * @param c Cookie
     */
    public void addCookie(Cookie c) {
        if (out_cookie == null)
            out_cookie = new ArrayList<Cookie>();
        out_cookie.add(c);
    }
    public PageID getPageID() {
        return id;
    }
    public int getStatus() {
        return status;
    }
    public boolean isLeave() {
        return leave_f;
    }
    URI getRedirectURI() {
        return uri;
    }
    Page getPage(PageFactory pf, Page lp) {
        // Returns null for status and URI transitions; otherwise a pooled or new page from the
        // factory.
        return id == null ? null : pf.getPage(id);
    }
    /** 部分更新でない出力はいつも初回出力から行います。 */
    boolean isRefresh(boolean ajax_f) {
        // Example: refresh_f false with ajax_f false gives true. Only an Ajax call with refresh_f
        // false returns false.
        return refresh_f || !ajax_f;
    }
    AjaxForward[] getAjaxForward(boolean ajax_f) {
        // Returns a one-element array holding this object only for Ajax calls on subclasses that
        // implement AjaxForward, such as Feedback and Popup. Otherwise it returns null.
        if (ajax_f && this instanceof AjaxForward)
            return new AjaxForward[] { (AjaxForward) this };
        return null;
    }
    OutputCall makeOutput(PageFactory pf, int nk, Page lp, RequestParameter r, SessionData sd) {
        return new LocationOutput(pf, nk, lp, this, r, sd);
    }
    void Action(Supervisor sp, HttpServletResponse res) throws Exception {
        // Cookies are added before the status or redirect, because headers must be in place before
        // the response is committed.
        for (int i = 0; out_cookie != null && i < out_cookie.size(); i++)
            res.addCookie(out_cookie.get(i));
        // A nonzero status takes precedence over the URI. When status is 0, the redirect needs uri
        // to be set.
        if (status != 0)
            ErrorStatus.send(res, status);
        else
            res.sendRedirect(uri.toString());
    }
    public String toString() {
        // Example: new Forward(404) prints Forward(404). Otherwise the uri is shown when set, and
        // the page id when it is not.
        if (status != 0)
            return "Forward(" + status + ")";
        return "Forward(" + (uri != null ? uri : id) + ")";
    }
}
