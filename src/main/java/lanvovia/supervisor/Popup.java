/*
 * Forward that opens a page as a popup of the given DialogType, with an optional hint tag.
 * makeOutput looks in the target history for the newest page with the same ID that still has a
 * popup type. Unless this is an EphemeralPopup, that page is kept in active_page, and getPage
 * returns it instead of a new page. Output goes through OpenOutput.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.tag.Tag;

/**
 * ページをポップアップで開く遷移。同じページが開いていれば、それを再表示します。
 */
public class Popup extends Forward implements AjaxForward {
    private static final long serialVersionUID = 1L;
    private final DialogType type;
    private final Tag hint;
    /** 既に開いているポップアップのページ */
    Page active_page;
    /**
     * @param id 開くページ
     * @param type ポップアップの種類
     * @param hint 表示位置の目安となるタグ。なければnull
     */
    public Popup(PageID id, DialogType type, Tag hint) {
        // A popup always reuses history pages and starts output from the first output.
        super(id, true, true);
        this.type = type;
        this.hint = hint;
    }
    static boolean isModeless(DialogType type) {
        return type == DialogType.MODELESS;
    }
    /**
     * モードレスのポップアップの表示を、履歴上で開いているモーダルなポップアップが妨げる場合にtrue。
     */
    static boolean isModelessAlert(DialogType type, History h, boolean lock_f) {
        // Modal requests never trigger the alert; only modeless ones are checked against the
        // history.
        if (!isModeless(type))
            return false;
        try {
            // lock_f lets callers that already hold the lock skip taking it. getAllPage locks
            // again anyway, which the reentrant lock allows.
            if (lock_f)
                h.lock();
            for (Page p : h.getAllPage())
                if (p.getPopupType() != null && !isModeless(p.getPopupType()))
                    return true;
            return false;
        } finally {
            if (lock_f)
                h.unlock();
        }
    }
    Page getPage(PageFactory pf, Page lp) {
        return active_page != null ? active_page : super.getPage(pf, lp);
    }
    OutputCall makeOutput(PageFactory pf, int nk, Page lp, RequestParameter r, SessionData sd) {
        // A missing history for nk leaves active_page null, so a new page is used.
        History h = sd.hist.get(nk);
        Page p = h == null ? null : h.getPage(getPageID());
        // active_page is reset on every call, so a value from an earlier call never carries over.
        active_page = (p != null && p.getPopupType() != null && !(this instanceof EphemeralPopup)) ? p : null;
        return new OpenOutput(pf, nk, lp, this, type, hint, r, sd);
    }
}
