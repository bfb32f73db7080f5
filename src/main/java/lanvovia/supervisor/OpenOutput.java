/*
 * Output for Popup forwards. call() runs the page output only while the popup has no active page.
 * make() then answers with an Open PostBack for the output page. If a page is already open, it
 * either reopens that page or returns no PostBack, depending on that page's dialog type. The
 * static make is shared and takes the History plus a flag saying whether to lock it.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.ajax.data.Open;
import lanvovia.ajax.data.PostBack;
import lanvovia.tag.Tag;

class OpenOutput extends OutputCall {
    OpenOutput(PageFactory pf,
                int nk,
                Page lp,
                Forward fw,
                DialogType type,
                Tag hint,
                RequestParameter r,
                SessionData sd) {
        super(pf, nk, lp, fw, r, sd);
        // The dialog type and hint are set on the new page before any output runs.
        next_page.setPopupType(type, hint);
    }
    @Override
    void call(PageFactory pf, boolean refresh_f) throws Throwable {
        Popup p = (Popup) forward;
        if (p.active_page != null)
            return;
        call_main(pf, refresh_f);
    }
    static PostBack[] make(
            Popup p,
    History h,
    Page next_page,
        Page out,
        boolean lock_f
    ) throws Exception {
        // An EphemeralPopup always opens the new page, even over an active one.
        if (p.active_page == null || p instanceof EphemeralPopup) {
            h.add(next_page);
            Option.trace("%s/%s to Popup open JSON", next_page.getID(), next_page.getUniqueKey());
            try {
                if (lock_f)
                    h.lock();
                return new PostBack[] { new PostBack(new Open(out, false)) };
            } finally {
                if (lock_f)
                    h.unlock();
            }
        } else {
            DialogType ptype = p.active_page.getPopupType();
            if (!Popup.isModeless(ptype)) {
                Option.trace("%s/%s to Popup active cancel, because it is not MODELESS opened",
                        next_page.getID(), next_page.getUniqueKey());
                return new PostBack[0];
            } else if (Popup.isModelessAlert(ptype, h, true)) {
                Option.trace("%s/%s to Popup active cancel, because MODAL opened",
                        next_page.getID(), next_page.getUniqueKey());
                return new PostBack[0];
            }
            Option.trace("%s/%s to Popup active JSON", next_page.getID(), next_page.getUniqueKey());
            return new PostBack[] { new PostBack(new Open(p.active_page, true)) };
        }
    }
    @Override
    PostBack[] make() throws Exception {
        // out stays null when call() skipped output for an active popup, so both slots fall back
        // to next_page.
        if (out == null)
            out = new Page[] { next_page, next_page };
        data.hist.forceNewNo(next_key);
        return make((Popup) forward, data.hist.get(next_key), next_page, out[1], true);
    }
}
