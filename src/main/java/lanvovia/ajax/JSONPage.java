/*
 * A built-in page that serves the responses stored in Ajax for the call key named in the request,
 * as a JSON array. outputMain reads the key, fetches the stored array and converts it with Gson;
 * write then prints the result. The JSON variant writes the raw array with a JSON content type.
 * FORM_JSON wraps the escaped array in an HTML textarea and keeps the default content type. The
 * page is never added to the history.
 */
package lanvovia.ajax;

import java.io.PrintWriter;
import java.io.Serializable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * {@link Ajax}に保管された応答をJSON配列で出力するページ。フォーム用はHTMLで包みます。
 */
public class JSONPage extends Page {
    private static final long serialVersionUID = 1L;
    /** 組み込みページのID */
    public static enum ID implements PageID {
        JSON, FORM_JSON;
        public int getNumber() {
            // JSON is numbered -1 and FORM_JSON -2.
            return this == JSON ? -1 : -2;
        }
        public Page newInstance() {
            return new JSONPage(this);
        }
    }
    private final ID id;
    /**
     * Stays "[]" until outputMain runs, so write before that prints an empty array.
     */
    private String json = "[]";

    JSONPage(ID id) {
        this.id = id;
    }
    public PageID getID() {
        return id;
    }
    public String getContentType() {
        return id == ID.JSON ? "application/json; charset=" + getCharset() : null;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        return fw;
    }
    public Page outputMain(Page from, RequestParameter req) {
        // JSON takes its key from the item named by Supervisor.A_AJAX_KEY, FORM_JSON from
        // lanvovia_form_ajax.
        RequestItem key = req.getItem(id == ID.JSON ? Supervisor.A_AJAX_KEY : "lanvovia_form_ajax");
        // A missing key item or a key with nothing stored leaves pb null, and the output is [].
        Serializable[] pb = key == null ? null : Ajax.get(req.getSession(), key.getValue(0));
        Gson gson = new Gson();
        JsonArray ret = new JsonArray();
        for (int i = 0; pb != null && i < pb.length; i++)
            ret.add(gson.toJsonTree(pb[i]));
        json = ret.toString();
        // Returns this explicitly, which has the same meaning as null under Page's contract.
        return this;
    }
    public void firstOutputMain(RequestParameter req) {
    }
    public boolean isHistoryClear() {
        return false;
    }
    public boolean isAllowHistoryAdd() {
        return false;
    }
    public String getAliasURI() {
        return null;
    }
    public void write(PrintWriter w) {
        if (id == ID.JSON) {
            w.print(json);
            return;
        }
        w.print("<html><body><textarea>");
        // & is escaped before <, so the textarea's text reads back as the original JSON.
        w.print(json.replace("&", "&amp;").replace("<", "&lt;"));
        w.print("</textarea></body></html>");
    }
}
