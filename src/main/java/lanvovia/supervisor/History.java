/*
 * Keeps one window's or frame's pages, oldest first, guarded by a reentrant lock. Each access
 * locks, calls check (which throws HistoryDroped once drop_f is set), then unlocks. unlock clears
 * the list when the history is dropped and no thread still holds the lock. getBrowsingPage is the
 * exception: it returns with the lock still held, and the caller must unlock.
 */
package lanvovia.supervisor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import lanvovia.Page;

/**
 * 1つのウィンドウ・フレームの閲覧履歴。古い順にページを持ちます。
 */
public class History implements Serializable {
    private static final long serialVersionUID = 1L;
    final int no;
    String session_id;
    /** 削除済み。ロック中ならアンロック時に空になる */
    volatile boolean drop_f = false;
    private final ArrayList<Page> list = new ArrayList<Page>();
    private final ReentrantLock lock = new ReentrantLock();

    History(int no, String sid) {
        this.no = no;
        session_id = sid;
    }
    /**
     * 他のスレッドからの利用を止めます。{@link #unlock()}と対で呼びます。
     */
    public void lock() {
        lock.lock();
    }
    /**
     * Runs inside the lock on every access path, so no dropped history is read or changed.
     */
    private void check() {
        if (drop_f)
            throw new Child.HistoryDroped(no);
    }
    public void unlock() {
        lock.unlock();
        // isLocked covers every thread and every reentrant hold, so the list is cleared only when
        // no holder remains.
        if (drop_f && !lock.isLocked())
            removePage();
    }
    void removePage() {
        // tryLock skips clearing if another thread has taken the lock in the meantime; that
        // thread's own unlock then sees drop_f and clears the list.
        if (lock.tryLock()) {
            try {
                list.clear();
            } finally {
                lock.unlock();
            }
        }
    }
    /**
     * ページを追加します。isHistoryClearなら先に空にし、isAllowHistoryAddのページだけを残します。
     * @param page ページ。nullなら何もしない
     */
    public void add(Page page) {
        if (page == null)
            return;
        lock();
        try {
            check();
            // Clearing happens even when the page itself is not allowed into the list, which can
            // leave the list empty.
            if (page.isHistoryClear())
                list.clear();
            if (page.isAllowHistoryAdd()) {
                // Removing first keeps any page at most once (by equals) and moves it to the
                // newest position.
                list.remove(page);
                list.add(page);
            }
        } finally {
            unlock();
        }
    }
    /**
     * @param id ページID
     * @return そのIDの最新のページ。なければnull
     */
    public Page getPage(PageID id) {
        Page[] p = getAllPage(id);
        // Example: pages A1, B, A2 asked for ID A give A2, the last match in oldest-first order.
        return p.length == 0 ? null : p[p.length - 1];
    }
    /**
     * @param id ページID
     * @return そのIDのすべてのページ(古い順)
     */
    public Page[] getAllPage(PageID id) {
        ArrayList<Page> ret = new ArrayList<Page>();
        for (Page p : getAllPage())
            if (p.getID() == id)
                ret.add(p);
        return ret.toArray(new Page[0]);
    }
    Page[] getAllPage() {
        lock();
        try {
            check();
            // Returns a copy, so callers can iterate over it without holding the lock.
            return list.toArray(new Page[0]);
        } finally {
            unlock();
        }
    }
    /**
     * ユニークキーでページを探します。ロックしたまま返すので、呼び出し側が{@link #unlock()}します。
     * @param ukey ユニークキー
     * @return ページ。なければnull
     */
    public Page getBrowsingPage(String ukey) {
        lock();
        // On a dropped history the lock is released before check throws, so the caller never has
        // to unlock after that exception.
        if (drop_f) {
            unlock();
            check();
        }
        for (Page p : list)
            if (p.getUniqueKey().equals(ukey))
                return p;
        // Returns null with the lock still held; the caller must unlock whether or not a page was
        // found.
        return null;
    }
}
