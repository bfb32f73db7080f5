/*
 * Answers a non-Ajax request with one PostBack that carries a redirect URL. Unless the forward
 * leaves, call() runs the normal page output, and make() gets the redirect target from
 * data.redirect and sends same_f with the URL. A leaving forward skips output and keeps its own
 * redirect URI.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.ajax.data.PostBack;

// リダイレクト先URLを返す出力
class LocationOutput extends OutputCall {
    LocationOutput(
        PageFactory pf,
        int nk,
        Page lp,
        Forward fw,
        RequestParameter r,
        SessionData sd
    ) {
        super(pf, nk, lp, fw, r, sd);
        Option.traceWithStack("%s", fw.toString());
    }
    @Override
    void call(PageFactory pf, boolean refresh_f) throws Throwable {
        /* 離脱する場合は出力処理をしない */
        if (!forward.isLeave())
            super.call(pf, refresh_f);
    }
    @Override
    PostBack[] make() throws Exception {
        data.hist.forceNewNo(next_key);
        data.hist.get(next_key).add(next_page);
        Forward fw = forward;
        boolean same_f = !forward.isLeave();
        if (same_f)
            fw = data.redirect(out, forward, req);
        String url = Supervisor.makeWithSessionURI(fw.getRedirectURI().toString(), null, null);
        Option.trace("%s redirect JSON", url);
        return new PostBack[] { new PostBack(url, same_f) };
    }
}
