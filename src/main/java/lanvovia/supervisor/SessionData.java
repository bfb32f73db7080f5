/*
 * Per-session state: a history set created with the session id that exists at construction time, a
 * transaction sequencer, and stored post/redirect/get results. redirect with pages stores an
 * output under a new key and records that key against the request URI, so a later redirect with
 * only a URI returns the same redirect, and write replays the stored pages for that key. When the
 * session unbinds, the history is dropped unless planed_clear marks a session id change.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import lanvovia.Page;

/**
 * セッションに置くデータ。履歴、遷移の連番、PRGの出力結果を持ちます。
 */
class SessionData implements Serializable, HttpSessionBindingListener {
    private static final long serialVersionUID = 1L;
    final HistorySet hist;
    final TransactionSequencer seq = new TransactionSequencer();
    /** セッションIDの付け替え中ならtrue。それ以外でセッションが終わると履歴を破棄する */
    boolean planed_clear = false;
    private final String agent;
    private int prg_no = 0;
    /**
     * Each key maps to a two-element array: the output pages, then the forward they were written
     * with.
     */
    private final HashMap<String, Object[]> prg = new HashMap<String, Object[]>();
    /**
     * Maps a request URI (prefixed "a:" for Ajax calls) to the newest PRG key stored for it.
     */
    private final HashMap<String, String> done = new HashMap<String, String>();

    SessionData(HttpServletRequest req) throws LanvoviaException {
        HttpSession s = req.getSession(false);
        hist = new HistorySet(s == null ? null : s.getId());
        // The header is kept so isSame can check that later requests come from the same
        // User-Agent.
        agent = req.getHeader("User-Agent");
    }
    /** 作成時と同じUser-Agentならtrue */
    boolean isSame(HttpServletRequest req) {
        String a = req.getHeader("User-Agent");
        // A missing header on both sides also counts as the same agent.
        return agent == null ? a == null : agent.equals(a);
    }
    /**
     * 出力結果を保存し、それを表示するURIへのリダイレクトを返します。
     */
    synchronized Forward redirect(Page[] out, Forward fw, RequestParameter req) {
        // The counter is pre-incremented and written in base 36, so the first key is "1", the 35th
        // is "z" and the 36th is "10".
        String key = Integer.toString(++prg_no, 36);
        prg.put(key, new Object[] { out, fw });
        // A repeat of the same URI overwrites its done entry with the new key, while the older
        // result stays in prg.
        done.put(doneKey(req.getURI(), req.isAjaxCalled()), key);
        return redirect(req.getURI(), req.isAjaxCalled());
    }
    private static String doneKey(URI uri, boolean ajax_f) {
        // The "a:" prefix keeps an Ajax call and a normal request to the same URI apart, so each
        // gets its own stored result.
        return (ajax_f ? "a:" : "") + uri;
    }
    /**
     * @return 処理済みのURIなら保存した結果へのリダイレクト、でなければnull
     */
    synchronized Forward redirect(URI uri, boolean ajax_f) {
        String key = done.get(doneKey(uri, ajax_f));
        return key == null ? null : new Forward(URI.create(TransactionSequencer.makeRedirect(key)), false);
    }
    /**
     * 保存した結果を出力します。
     * @return 結果がなければ404の遷移、出力したらnull
     */
    Forward write(Supervisor sv, String key, DataHolder holder) throws Exception {
        Object[] s;
        // Only the lookup holds the lock; the possibly slow write runs outside it.
        synchronized (this) {
            s = prg.get(key);
        }
        // An unknown or already lost key yields a 404 forward instead of output.
        if (s == null)
            return new Forward(404);
        sv.write((Page[]) s[0], false, (Forward) s[1], holder);
        return null;
    }
    public void valueBound(HttpSessionBindingEvent ev) {
    }
    public void valueUnbound(HttpSessionBindingEvent ev) {
        if (!planed_clear)
            hist.drop();
    }
}
