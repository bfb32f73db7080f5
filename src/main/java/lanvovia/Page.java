/*
 * Base of every page. Subclasses supply the ID, input validation, output setup and rendering. The
 * base holds the per-instance state the framework sets: history key, popup type and hint, agency
 * page, response and server information, plus a unique key drawn from a static counter. output and
 * firstOutput only delegate to their Main methods, and reflect matches a request to this instance
 * by the posted lanvovia_page_ukey. The response, agency page, popup hint and server information
 * are transient, so serialization does not keep them.
 */
package lanvovia;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletResponse;

import lanvovia.supervisor.AjaxSupport;
import lanvovia.supervisor.DialogType;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageException;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.PageServerInformation;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;

/**
 * ページの基底クラス。アプリケーションのページはこれを継承します。
 */
public abstract class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One counter for all pages. It starts again at 1 whenever this class is loaded, so keys from
     * an earlier run can repeat.
     */
    private static final AtomicLong unique = new AtomicLong();
    /**
     * The counter in base 36; for example the 36th page created gets "10".
     */
    private final String unique_key = Long.toString(unique.incrementAndGet(), 36);
    /**
     * Stays 0 until setHistoryKey is called.
     */
    private int history_key = 0;
    private boolean initialized = false;
    private DialogType popup_type = null;
    private transient Tag popup_hint = null;
    private transient Page agency = null;
    private transient HttpServletResponse response = null;
    private transient PageServerInformation info = null;

    /**
     * ページIDの取得。
     * @return ページID
     */
    public abstract PageID getID();
    /**
     * 入力値の検証メイン処理。
     * @param req リクエスト内容
     * @param fw デフォルト遷移先
     * @return 遷移先。nullならデフォルト遷移先
     * @throws PageException 処理の継続が不可能(ブラウザには500を返す)
     */
    public abstract Forward inputMain(RequestParameter req, Forward fw) throws PageException;
    /**
     * 出力情報の設定メイン処理。
     * @param from 遷移元ページ
     * @param req リクエスト内容
     * @return 出力ページ。nullならthis
     * @throws PageException 処理の継続が不可能(ブラウザには500を返す)
     */
    public abstract Page outputMain(Page from, RequestParameter req) throws PageException;
    /**
     * 初回outputの呼び出しメイン処理。
     * @param req リクエスト内容
     * @throws PageException 処理の継続が不可能(ブラウザには500を返す)
     */
    public abstract void firstOutputMain(RequestParameter req) throws PageException;
    /** @return 履歴をクリアしてから追加する場合にtrue */
    public abstract boolean isHistoryClear();
    /** @return 履歴へ追加する場合にtrue */
    public abstract boolean isAllowHistoryAdd();
    /** @return 別名URI。なければnull */
    public abstract String getAliasURI();
    /**
     * ページ内容の出力。
     * @param w 出力先
     * @throws UnsupportedEncodingException 文字コードエラー
     * @throws URISyntaxException URI変換エラー
     */
    public abstract void write(PrintWriter w) throws UnsupportedEncodingException, URISyntaxException;

    /** ファクトリーへ返却された時に呼ばれます。 */
    public void init() {
    }
    public String getCharset() {
        return "UTF-8";
    }
    /** @return コンテントタイプ。nullならtext/html */
    public String getContentType() {
        return null;
    }
    public boolean isXML() {
        return false;
    }
    public boolean isGZIP() {
        return true;
    }
    public boolean isNoCache() {
        return true;
    }
    /** @return 更新日。nullならLast-Modifiedを出力しない */
    public HTTPDate getLastModified() {
        return null;
    }
    public AjaxSupport getAjaxSupport() {
        return AjaxSupport.NO;
    }
    public final boolean isAjax() {
        // Any AjaxSupport other than NO counts as Ajax.
        return getAjaxSupport() != AjaxSupport.NO;
    }
    /** @return アップロードを受け付ける最大バイト数 */
    public int getUploadMaxBytes() {
        return 0;
    }
    /** @return 同一リクエストの繰り返しを検出する場合にtrue */
    public boolean isCheckRepeatSameRequest() {
        return false;
    }
    /** @return 親ページ */
    public Page getParentPage() {
        // By default a page is its own parent.
        return this;
    }
    /** @return インスタンスごとに一意なキー */
    public final String getUniqueKey() {
        return unique_key;
    }
    public final int getHistoryKey() {
        return history_key;
    }
    public final void setHistoryKey(int key) {
        history_key = key;
    }
    public final void setInitialized(boolean flag) {
        initialized = flag;
    }
    public final DialogType getPopupType() {
        return popup_type;
    }
    public final void setPopupType(DialogType type, Tag hint) {
        popup_type = type;
        popup_hint = hint;
    }
    public final void setAgencyPage(Page page) {
        agency = page;
    }
    public final void setResponse(HttpServletResponse res) {
        response = res;
    }
    /**
     * 処理するリクエストのサーバー情報を保持します。nullなら何もしません。
     * @param req リクエスト
     */
    public final void setRequestParameter(RequestParameter req) {
        // A null request keeps the earlier info. getPageServerInformation therefore returns what
        // the last non-null request set, or null before any request.
        if (req != null)
            info = req.getPageServerInformation();
    }
    /** @return 最後に処理したリクエストのサーバー情報 */
    public final PageServerInformation getPageServerInformation() {
        return info;
    }
    /**
     * リクエストの lanvovia_page_ukey がこのページを指す場合に自身を返します。
     * @param req リクエスト
     * @return 該当すればthis、しなければnull
     */
    public Page reflect(RequestParameter req) {
        RequestItem item = req.getItem("lanvovia_page_ukey");
        // Only the first value is compared. A missing item or a different key gives null.
        if (item != null && unique_key.equals(item.getValue(0)))
            return this;
        return null;
    }
    /**
     * 初回出力。
     * @param req リクエスト
     * @throws PageException 処理の継続が不可能
     */
    public void firstOutput(RequestParameter req) throws PageException {
        // Not final, so a subclass can wrap firstOutputMain here.
        firstOutputMain(req);
    }
    /**
     * 出力。
     * @param from 遷移元ページ
     * @param req リクエスト
     * @return 出力ページ
     * @throws PageException 処理の継続が不可能
     */
    public Page output(Page from, RequestParameter req) throws PageException {
        // outputMain's result is returned unchanged, so null still means this and the caller has
        // to resolve it.
        return outputMain(from, req);
    }
}
