/*
 * Appends debug messages as Option entries to a list stored under a key in one HTTP session. Each
 * instance registers itself in the caller's map under "sessionID/key" and in the static list all.
 * removeSession marks matching instances as removed and drops them from all, after which their
 * echo does nothing.
 */
package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * デバッグ出力を{@link Option}のリストとしてセッションへ渡す出力先。
 */
class DebugEcho {
    /**
     * Shared across all sessions, so every access is synchronized on the list itself.
     */
    private static final ArrayList<DebugEcho> all = new ArrayList<DebugEcho>();
    private final HttpSession session;
    private final String id;
    private final String key;
    /**
     * volatile so that echo, which reads this flag without holding all's lock, sees a removal made
     * by removeSession.
     */
    private volatile boolean removed_f = false;

    DebugEcho(HttpSession session, String key, HashMap<String, DebugEcho> map) {
        this.session = session;
        this.id = session.getId();
        this.key = key;
        // Example: session ID abc with key dbg is stored as abc/dbg. A second instance for the
        // same pair replaces the map entry, but both instances stay in all.
        map.put(id + "/" + key, this);
        synchronized (all) {
            all.add(this);
        }
    }
    @SuppressWarnings("unchecked")
    void echo(String mes, StackTraceElement[] sta) {
        if (removed_f)
            return;
        try {
            // Locking on the session object keeps the read, add and set-back of the list together
            // for threads sharing that session object.
            synchronized (session) {
                ArrayList<Option> list = (ArrayList<Option>) session.getAttribute(key);
                if (list == null)
                    list = new ArrayList<Option>();
                list.add(new Option(mes, sta));
                session.setAttribute(key, list);
            }
        } catch (IllegalStateException e) {
            // 終了したセッションには以後出力しない
            removed_f = true;
        }
    }
    static void removeSession(HttpSession session, String key) {
        synchronized (all) {
            // Walks backward so that removing index i does not shift entries that are still to be
            // visited.
            for (int i = all.size() - 1; i >= 0; i--) {
                DebugEcho de = all.get(i);
                if (de.id.equals(session.getId()) && de.key.equals(key)) {
                    de.removed_f = true;
                    all.remove(i);
                }
            }
        }
    }
}
