/*
 * Keeps Ajax responses per session in a map stored under one session attribute and keyed by call
 * key. Every method returns early on a null session and locks on the session object while it
 * touches the map. Only add creates the map.
 */
package lanvovia.ajax;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

/**
 * セッションごと、呼び出しキーごとのAjax応答(PostBack)の保管。
 */
public class Ajax {
    /**
     * The session attribute that holds the map.
     */
    private static final String KEY = "lanvovia$ajax";

    @SuppressWarnings("unchecked")
    private static HashMap<String, Serializable[]> map(HttpSession session, boolean create_f) {
        // Expects the attribute to be the map this class stored.
        HashMap<String, Serializable[]> map = (HashMap<String, Serializable[]>) session.getAttribute(KEY);
        // Only add passes create_f as true, so remove and get never put an empty map into the
        // session.
        if (map == null && create_f) {
            map = new HashMap<String, Serializable[]>();
            session.setAttribute(KEY, map);
        }
        return map;
    }
    public static void add(HttpSession session, String key, Serializable[] post_back) {
        if (session == null)
            return;
        // Holding the session's lock makes the create-then-put atomic among these methods for that
        // session object, so two adds cannot each create a map.
        synchronized (session) {
            // A later add with the same key replaces the earlier response.
            map(session, true).put(key, post_back);
        }
    }
    public static void remove(HttpSession session, String key) {
        if (session == null)
            return;
        synchronized (session) {
            HashMap<String, Serializable[]> map = map(session, false);
            if (map != null)
                map.remove(key);
        }
    }
    /**
     * @return 保管されている応答。なければnull
     */
    public static Serializable[] get(HttpSession session, String key) {
        if (session == null)
            return null;
        synchronized (session) {
            HashMap<String, Serializable[]> map = map(session, false);
            // Returns the stored array itself.
            return map == null ? null : map.get(key);
        }
    }
}
