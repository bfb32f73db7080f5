/*
 * Tracks the browsing histories of one session: hist maps integer keys to History objects, and
 * set_no binds target frame names to those keys. The constructor issues key 0 (ROOT) first.
 * toInt(name, org) then turns a link target into a key, creating a History through newNo the first
 * time a frame name is seen. The output classes call forceNewNo before get, so a History exists
 * for a key when a page is added. Methods that read or change the maps lock the instance, and
 * newNo, which creates every History here, is itself synchronized.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ヒストリの集合を管理。<br>
 * String で指定されるフレーム名と編番号を int（no）で対応付ける。履歴
 * （History）への索引となる。フレーム名により履歴を複数管理できる。
 */
public class HistorySet implements Serializable {
    private static final long serialVersionUID = 2L;
    /** _top 時の history key */
    public static final int ROOT = 0;
    /**
     * newNo never issues this value because it rewrites it to 1, so the key that toInt returns for
     * "_blank" and "_parent" belongs to no History.
     */
    static final int RAND = Integer.MAX_VALUE;
    /** フレーム名と履歴キーの対応 */
    private HashMap<String, Integer> set_no = new HashMap<String, Integer>();
    private HashMap<Integer, History> hist = new HashMap<Integer, History>();
    /* セッションID */
    private String session_id;
    synchronized void replaceSession(String sid) {
        this.session_id = sid;
        for (History h : this.hist.values())
            h.session_id = sid;
    }
    HistorySet(String sid) throws LanvoviaException {
        this.session_id = sid;
        newNo(ROOT); // root key の作成
    }
    synchronized int getKey(String name) {
        Integer key = set_no.get(name);
        if (key == null)
            return -1;
        return key;
    }
    public synchronized History get(int key) {
        return hist.get(key);
    }
    /**
     * 全ヒストリーのキーを返します。
     */
    public synchronized int[] getAllKey() {
        int[] ret = new int[hist.size()];
        int i = 0;
        for (Iterator<Integer> it = hist.keySet().iterator(); it.hasNext(); i++)
            ret[i] = it.next();
        return ret;
    }
    /**
     * 指定キーのヒストリーを削除します。ROOT は削除しません。
     */
    public synchronized void dropHistory(int key) {

        if (key == ROOT) return;

        // Unbinds the first name mapped to key. toInt binds a name only to a freshly issued key,
        // so at most one name matches.
        Iterator<String> it = set_no.keySet().iterator();
        while (it.hasNext()) {
            final String k = it.next();
            if (set_no.get(k).intValue() == key) {
                set_no.remove(k);
                break;
            }
        }
        remove(key);
    }
    public synchronized void dropHistory() {
        // Walks a snapshot because dropHistory changes hist. The ROOT entry survives, since
        // dropHistory(ROOT) returns at once.
        final int[] key = getAllKey();
        for (int i = 0; i < key.length; i++) dropHistory(key[i]);
    }
    private synchronized void remove(int key) {
        // Keeps the History while any frame name still maps to the key, which is why dropHistory
        // unbinds the name first.
        if (set_no.containsValue(new Integer(key)))
            return;
        final History h = hist.remove(key);
        if (h != null) {
            h.drop_f = true; // ロック中のものはアンロック後に消えるようにする
            h.removePage();
        }
    }
    synchronized void drop() {
        // Clearing the names first means remove() refuses no key. Each pass then removes one entry
        // and restarts the iteration, because remove() changes hist under the live iterator.
        // Unlike dropHistory(), this removes ROOT too, and the loop ends when hist is empty.
        set_no.clear();
        boolean flag = true;
        while(flag) {
          flag = false;
          for(Iterator<Integer> it = hist.keySet().iterator(); it.hasNext(); ) {
            final int key = it.next();
            remove(key);
            flag = true;
            break; // イテレータをcloneし直す
          }
        }
        Option.trace("history all drop");
    }
    private synchronized int newNo(int no) throws LanvoviaException {

        // Issued keys stay in 1..MAX_VALUE-1, apart from root 0. Negatives are flipped (MIN_VALUE,
        // which stays negative, starts at 1), and the search wraps to 1, skipping 0 and RAND. If 5
        // and 6 are taken, newNo(5) returns 7.
        if (no < 0)
            no *= -1;
        if (no == RAND || no < 0)
            no = 1;

        final int org = no;
        while (hist.get(no) != null) {
            if (++no < 0 || no == RAND)
                no = 1;
            if (no == org)
                throw new LanvoviaException("HistorySet overflow.");
        }
        hist.put(no, new History(no, session_id));
        Option.trace("issue history key %d", no);
        return no;
    }
    int toInt() throws LanvoviaException {
        return newNo(((int) new Date().getTime()) & 0x7fffffff);
    }
    synchronized void forceNewNo(int no) throws LanvoviaException {
        if (hist.get(no) != null)
            return;
        newNo(no);
    }
    synchronized int toInt(String name, int org) throws LanvoviaException {
        if (name == null)
            return org;
        if (name.isEmpty() || "_self".equals(name))
            return org; // 同じところへ出力
        if ("_top".equals(name))
            return ROOT; // rootへ出力
        if ("_blank".equals(name) || "_parent".equals(name))
            return RAND;
        // Names containing "lanvovia" stay in the current history.
        if (name.indexOf("lanvovia") >= 0)
            return org;
        // 同じ名前のフレームの続きを復活
        Integer ret = set_no.get(name);
        if (ret != null)
            return ret.intValue();
        // An unseen name starts from its hashCode. A hash of 0 or RAND becomes 1, newNo flips a
        // negative one and probes past taken keys, and the result is bound to the name. For a hash
        // of -42 with key 42 free, the key is 42.
        int n = name.hashCode();
        if (n == ROOT || n == RAND)
            n = 1;
        n = newNo(n);
        set_no.put(name, n);
        return n;
    }
}
