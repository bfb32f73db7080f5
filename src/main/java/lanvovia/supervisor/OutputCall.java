/*
 * Produces the output of one forward. The constructor takes the next page from the forward and
 * tags it with the target history key. call() may swap in a page already in history, and then
 * call_main() runs the page output and fills out with {next_page, view}. make() turns out into
 * TagData PostBacks while the History is locked, so it reads what call_main() stored. Subclasses
 * replace call() or make() to answer differently.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.ajax.data.PostBack;
import lanvovia.ajax.data.TagData;

class OutputCall {
    int next_key;
    Page last_page;
    Page next_page;
    RequestParameter req;
    SessionData data;
    Page[] out = null;
    Forward forward;
    Page[] getPage() {
        return out;
    }
    OutputCall(PageFactory pf,
                int nk,
                Page lp,
                Forward fw,
                RequestParameter r,
                SessionData sd) {
        next_key = nk;
        // A NullPage as the last page counts as none, so output and traces see null.
        last_page = (lp instanceof NullPage) ? null : lp;
        next_page = fw.getPage(pf, lp);
        forward = fw;
        req = r;
        data = sd;
        if (next_page != null)
            next_page.setHistoryKey(next_key);
    }
    // 重複無視でoutput()を呼び出す
    void call_main(PageFactory pf, boolean refresh_f) throws Throwable {
        next_page.setRequestParameter(req);
        Option.traceWithStack("%s/%s output(%s) call",
                next_page.getID(),
                next_page.getUniqueKey(),
                (last_page == null) ? "null" : last_page.getID());
        data.hist.forceNewNo(next_page.getHistoryKey());
        // forceNewNo first ensures that get() finds a History for the page's key before the parent
        // page is added.
        data.hist.get(next_page.getHistoryKey()).add(next_page.getParentPage());
        Page view = SandBox.output(pf, next_page, last_page, req, refresh_f);
        // A null result means the page serves as its own view.
        if (view == null)
            view = next_page;
        next_page.setAgencyPage(view);
        next_page.setInitialized(false);
        next_page.setRequestParameter(null);//解放
        
        // When output returned a different page, that view is reset like next_page but with no
        // agency page of its own.
        if (view != next_page) {
            view.setAgencyPage(null);
            view.setInitialized(false);
            view.setRequestParameter(null);//解放
        }
        out = new Page[] { next_page, view };
    }
    // 履歴上の既存ページを再利用できるか調べてから、call_main()を呼ぶ
    void call(PageFactory pf, boolean refresh_f) throws Throwable {
        PageID last_id = null;
        if (last_page != null)
            last_id = last_page.getID();
        if (data == null)
            return;
        // 重複チェック
        if (forward.history_f) {
            // PageIDs are compared by identity. On a match, the fresh instance goes back to the
            // factory and the last page is output again.
            if (next_page.getID() == last_id) {
                // 対象ページが直前と同じなら直前のページを使う
                pf.returnPage(next_page);
                next_page = last_page;
            } else if (next_page.isAllowHistoryAdd()) {
                Page sub = null;
                History history = data.hist.get(next_key);
                if (history != null)
                    sub = history.getPage(next_page.getID());
                // A page with the same id already in this key's History replaces the fresh one.
                if (sub != null) {
                    pf.returnPage(next_page);
                    next_page = sub;
                }
            }
        }
        call_main(pf, refresh_f);
    }
    //**** PostBackを生成 *****//
    static PostBack[] make(
            History h,
            Page next_page,
            Page[] out,
            boolean lock_f
    ) throws Exception {
        h.add(next_page);
        TagData[] data = null;
        try {
            if (lock_f)
                h.lock();
            data = TagData.getTag(out[0], out[1]);//ロックがここでのみ必要
        } finally {
            if (lock_f)
                h.unlock();
        }
        PostBack[] ret = new PostBack[data.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = new PostBack(data[i]);
        Option.trace("%s/%s to TagData JSON", next_page.getID(), next_page.getUniqueKey());
        return ret;
    }
    PostBack[] make() throws Exception {
        data.hist.forceNewNo(next_key);
        return make(data.hist.get(next_key), next_page, out, true);
    }
}
