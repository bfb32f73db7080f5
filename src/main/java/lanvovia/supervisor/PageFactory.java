/*
 * Maps page numbers to PageIDs and alias URIs to page numbers, and keeps a pool of returned pages
 * for each number. The constructor registers the JSON page IDs, then the application's IDs,
 * creating one instance of each to read its alias URI. getPage takes a pooled page when one exists
 * and makes a new one otherwise; returnPage initializes a page and puts it back in the pool. Alias
 * lookup strips the query and fragment, and may read a history key mark from the last path
 * segment.
 */
package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.HashMap;

import lanvovia.Page;
import lanvovia.ajax.JSONPage;
import lanvovia.ui.PageHooker;

/**
 * ページのファクトリー。アプリケーションはページ種別(PageID)を渡して継承します。
 */
public abstract class PageFactory {
    /** trueの間、すべての要求に418を返す */
    public boolean teapot_f = false;
    /** 同じクラスの新しいファクトリーに置き換えられるとfalse */
    boolean running_f = true;
    private final HashMap<Integer, PageID> ids = new HashMap<Integer, PageID>();
    private final HashMap<String, Integer> alias = new HashMap<String, Integer>();
    /**
     * Pooled pages per page number; the most recently returned page is handed out first.
     */
    private final HashMap<Integer, ArrayList<Page>> pool = new HashMap<Integer, ArrayList<Page>>();

    /**
     * アプリケーションの情報。
     */
    public class Information {
        /** @return ファクトリーのクラス名 */
        public String getName() {
            return PageFactory.this.getClass().getName();
        }
        /** @return 稼働中ならtrue */
        public boolean isRunning() {
            return running_f;
        }
        PageFactory getPageFactory() {
            return PageFactory.this;
        }
    }

    /**
     * @param id アプリケーションのページ種別
     */
    protected PageFactory(PageID... id) {
        for (PageID i : JSONPage.ID.values())
            ids.put(i.getNumber(), i);
        for (PageID i : id) {
            ids.put(i.getNumber(), i);
            // One instance per ID is created here only to read its alias, and it is not pooled.
            // When two IDs share an alias, the later one wins.
            String a = i.newInstance().getAliasURI();
            if (a != null)
                alias.put(a, i.getNumber());
        }
        Option.entry(this);
    }
    /**
     * @param no ページ番号。-1はJSON応答、-2はフォーム用JSON応答
     * @return ページ。なければnull
     */
    public Page getPage(int no) {
        synchronized (pool) {
            ArrayList<Page> list = pool.get(no);
            if (list != null && !list.isEmpty())
                return list.remove(list.size() - 1);
        }
        // ids is read outside the lock; it is written only in the constructor.
        PageID id = ids.get(no);
        return id == null ? null : id.newInstance();
    }
    public Page getPage(PageID id) {
        return id == null ? null : getPage(id.getNumber());
    }
    /**
     * 使わなかったページを初期化して再利用に回します。
     * @param page ページ
     */
    public void returnPage(Page page) {
        // Pages without an ID have no pool key and are dropped.
        if (page == null || page.getID() == null)
            return;
        // init runs before the page enters the pool and outside the lock.
        page.init();
        synchronized (pool) {
            ArrayList<Page> list = pool.get(page.getID().getNumber());
            if (list == null) {
                list = new ArrayList<Page>();
                pool.put(page.getID().getNumber(), list);
            }
            list.add(page);
        }
    }
    private static String path(String uri) {
        // Example: a/b?x=1#top and a/b#top both give a/b. The split limit of 2 keeps only the text
        // before the first ? or #.
        return uri.split("[?#]", 2)[0];
    }
    boolean isAlias(String uri) {
        return alias.containsKey(path(uri));
    }
    /**
     * 別名URIのページを返します。最後のセグメントの前に履歴キーの印があれば、その履歴へ出力します。
     */
    AliasData getPage(String uri) throws LanvoviaException {
        // last is everything after the final slash, or the whole URI when there is no slash.
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        Integer key = null;
        // Limit 4 lets the fourth part keep any further dots. Example: a segment of SELENE[5] +
        // ".1z." + SELENE[6] + ".list.html" splits into those two marks, 1z and list.html. 1z in
        // base 36 is 71, and the URI becomes its directory plus list.html.
        String[] mark = last.split("\\.", 4);
        if (mark.length == 4 && TransactionSequencer.SELENE[5].equals(mark[0])
                && TransactionSequencer.SELENE[6].equals(mark[2])) {
            try {
                key = Integer.parseInt(mark[1], 36);
            } catch (NumberFormatException e) {
                // A malformed key makes the whole lookup return null instead of ignoring the mark.
                return null;
            }
            // The mark is cut out so that the alias lookup below sees only the plain file name.
            uri = uri.substring(0, uri.length() - last.length()) + mark[3];
        }
        Integer no = alias.get(path(uri));
        if (no == null)
            return null;
        if (key != null && key == HistorySet.RAND)
            key = Supervisor.getSessionData(null).hist.toInt();
        // key stays null when the URI had no mark; the page is pooled or new.
        return new AliasData(getPage(no), key);
    }
    public Page getNullPage() {
        // Returns a new Null on every call.
        return new Null();
    }
    /**
     * @return アプリケーションのフック。なければnull
     */
    public PageHooker getPageHooker() {
        return null;
    }
    public Information getInformation() {
        return new Information();
    }
}
