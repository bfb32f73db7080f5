/*
 * Transition that returns the exact page instance it was built with, not a pooled or new one. It
 * outputs through OutputCall instead of LocationOutput.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 同じページのインスタンスを再表示する遷移。
 */
public class Feedback extends Forward implements AjaxForward {
    private static final long serialVersionUID = 1L;
    private final Page page;
    /**
     * @param page 再表示するページ
     */
    public Feedback(Page page) {
        // history_f and refresh_f are both false, so isRefresh is true only for output that is not
        // Ajax.
        super(page.getID(), false, false);
        this.page = page;
    }
    Page getPage(PageFactory pf, Page lp) {
        return page;
    }
    OutputCall makeOutput(PageFactory pf, int nk, Page lp, RequestParameter r, SessionData sd) {
        return new OutputCall(pf, nk, lp, this, r, sd);
    }
}
