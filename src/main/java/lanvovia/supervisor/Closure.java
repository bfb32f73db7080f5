/*
 * A Feedback transition that redisplays the given page after passing null for both of its popup
 * settings. It reports the fixed CLOSE ID as its page ID.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * ポップアップを閉じる遷移。入力後は{@link Feedback}として元のページを再表示します。
 */
public class Closure extends Feedback {
    private static final long serialVersionUID = 1L;
    /** Closureが返すPageID */
    public static final PageID CLOSE = new PageID() {
        public int getNumber() {
            return Integer.MIN_VALUE;
        }
        public Page newInstance() {
            return null;
        }
    };
    /**
     * @param page 閉じるポップアップのページ
     */
    public Closure(Page page) {
        super(page);
        page.setPopupType(null, null);
    }
    public PageID getPageID() {
        return CLOSE;
    }
    /**
     * 開いているポップアップから別のページへの遷移は、ポップアップを閉じる遷移です。
     */
    static boolean isClosure(Page last, Page next, RequestParameter req) {
        // Only last's popup type is checked; next and req are not used. Any transition away from a
        // page that has a popup type therefore counts as closing.
        return last.getPopupType() != null;
    }
}
