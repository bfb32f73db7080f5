/*
 * Renders a page into an in-memory string and pairs that HTML with the unique key of the requested
 * page. The client can then replace the requested page's markup with the output of the page
 * actually shown.
 */
package lanvovia.ajax.data;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import lanvovia.Page;

/**
 * Ajaxで更新するタグとその新しいHTML。
 */
public class TagData implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 対象ページのユニークキー */
    String id;
    String html;

    static String html(Page page) throws Exception {
        StringWriter buf = new StringWriter();
        PrintWriter w = new PrintWriter(buf);
        page.write(w);
        // Flushes so that anything page.write left in the PrintWriter reaches buf before it is
        // read.
        w.flush();
        return buf.toString();
    }
    /**
     * @param req 要求されたページ
     * @param view 表示するページ
     * @return 更新内容
     * @throws Exception 出力エラー
     */
    public static TagData[] getTag(Page req, Page view) throws Exception {
        TagData ret = new TagData();
        // The key comes from req but the HTML comes from view, so a different page can be drawn in
        // place of the requested one. The result always has exactly one element.
        ret.id = req.getUniqueKey();
        ret.html = html(view);
        return new TagData[] { ret };
    }
}
