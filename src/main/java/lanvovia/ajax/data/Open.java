/*
 * Captures, at construction, what the client needs to show a page as a popup: the page's unique
 * key, its popup type as text, the page's full rendered HTML from TagData.html, and whether the
 * popup is already open.
 */
package lanvovia.ajax.data;

import java.io.Serializable;

import lanvovia.Page;

/**
 * ポップアップを開く指示。
 */
public class Open implements Serializable {
    private static final long serialVersionUID = 1L;
    String id;
    String type;
    String html;
    /** 既に開いているポップアップの再表示ならtrue */
    boolean active;

    /**
     * @param page ポップアップに表示するページ
     * @param active_f 既に開いているポップアップならtrue
     * @throws Exception 出力エラー
     */
    public Open(Page page, boolean active_f) throws Exception {
        id = page.getUniqueKey();
        // String.valueOf turns a null popup type into the text "null" instead of throwing.
        type = String.valueOf(page.getPopupType());
        html = TagData.html(page);
        active = active_f;
    }
}
