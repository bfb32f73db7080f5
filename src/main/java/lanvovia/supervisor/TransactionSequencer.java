/*
 * Builds and parses the last path segment of transition URIs. makeURI joins the prefix, a session
 * marker, the source and target page numbers and two base-36 history keys, and appends a sequence
 * number when it is given an instance. parsePath splits such a segment back, resolving page
 * numbers through the page factory and, when it is given an instance, reporting whether the
 * sequence number was already seen. An instance's counter and set of used numbers are its shared
 * state, and each is accessed under the instance lock.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 遷移URIの生成と解析。遷移URIは最後のパスセグメント
 * lanvovia.(s|n).遷移元番号.遷移先番号.遷移元履歴キー.遷移先履歴キー[.連番] です(履歴キーと連番は36進)。
 */
public class TransactionSequencer implements Serializable {
    private static final long serialVersionUID = 1L;
    /** ページへのリンク、http、httpsのホストへのリンクの接頭辞。後ろに番号を続けます。 */
    public static final String[] LINK_DEF = { "lanvovia.page.", "lanvovia.http.", "lanvovia.https." };
    /** URIの語。0:先頭 1:要セッション 2:セッション不要 3:PRG 4:遷移元なし 5,6:別名URIの履歴キーの前後 */
    static final String[] SELENE = { "lanvovia", "s", "n", "prg", "-", "hist", "key" };
    private int next_no = 0;
    private final HashSet<Integer> used = new HashSet<Integer>();

    private synchronized int issue() {
        // Pre-increment makes the first issued number 1.
        return ++next_no;
    }
    private synchronized boolean use(int no) {
        // HashSet.add returns false for a number already present, so parsePath marks the second
        // and any later use of the same number as called.
        return used.add(no);
    }
    static String makeURI(TransactionSequencer seq, PageID from, PageID to,
            int from_key, int to_key, boolean session_f) {
        // For example, source page 3, target page 5, keys 10 and 36, a session and an issued
        // number 1 give "lanvovia.s.3.5.a.10.1".
        StringBuilder buf = new StringBuilder(SELENE[0]);
        buf.append('.').append(session_f ? SELENE[1] : SELENE[2]);
        // A missing source is written as "-", which parsePath turns back into the factory's null
        // page.
        buf.append('.').append(from == null ? SELENE[4] : String.valueOf(from.getNumber()));
        buf.append('.').append(to.getNumber());
        buf.append('.').append(Integer.toString(from_key, 36));
        buf.append('.').append(Integer.toString(to_key, 36));
        if (seq != null)
            buf.append('.').append(Integer.toString(seq.issue(), 36));
        return buf.toString();
    }
    static String makeRedirect(String key) {
        return SELENE[0] + "." + SELENE[3] + "." + key;
    }
    private static String[] split(String uri) {
        int i = uri.indexOf(';');
        // Everything from ';' on is dropped before the last segment is taken.
        if (i >= 0)
            uri = uri.substring(0, i);
        String[] p = uri.substring(uri.lastIndexOf('/') + 1).split("\\.");
        // Fewer than three parts, or a first part other than "lanvovia", means the segment is not
        // one of these URIs.
        return p.length > 2 && SELENE[0].equals(p[0]) ? p : null;
    }
    static boolean isMustSession(String uri) {
        String[] p = split(uri);
        // Only the full transition form with the "s" marker requires a session; the PRG form and
        // the "n" form do not.
        return p != null && p.length >= 6 && SELENE[1].equals(p[1]);
    }
    /**
     * @return 遷移URIかPRGのURIなら解析結果、でなければnull
     */
    static PathData parsePath(TransactionSequencer seq, String uri,
            PageFactory fact, HistorySet hist) throws LanvoviaException {
        String[] p = split(uri);
        if (p == null)
            return null;
        PathData ret = new PathData();
        // The PRG form is exactly three parts, "lanvovia.prg.<key>", and carries only the key.
        if (p.length == 3 && SELENE[3].equals(p[1])) {
            ret.redirect = p[2];
            return ret;
        }
        // A transition needs six parts, or seven with a sequence number, and the "s" or "n"
        // marker.
        if (p.length < 6 || p.length > 7 || !(SELENE[1].equals(p[1]) || SELENE[2].equals(p[1])))
            return null;
        try {
            ret.from = SELENE[4].equals(p[2]) ? fact.getNullPage() : fact.getPage(Integer.parseInt(p[2]));
            ret.to = fact.getPage(Integer.parseInt(p[3]));
            ret.from_histry = Integer.parseInt(p[4], 36);
            ret.to_histry = Integer.parseInt(p[5], 36);
            if (p.length == 7 && seq != null)
                ret.called = !seq.use(Integer.parseInt(p[6], 36));
        } catch (NumberFormatException e) {
            return null;
        }
        if (ret.from == null || ret.to == null)
            return null;
        // When the target key equals HistorySet.RAND and a history set is given, the key is
        // replaced with that set's toInt().
        if (ret.to_histry == HistorySet.RAND && hist != null)
            ret.to_histry = hist.toInt();
        return ret;
    }
}
