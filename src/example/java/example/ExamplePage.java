/*
 * Base class for the example's pages. It fills in Page's abstract methods with defaults: no other
 * output page, no first-output work, no alias URI, and added to the history without clearing it.
 * It also provides helpers that subclasses use when writing, for request items, HTML escaping,
 * links and the hidden unique-key field.
 */
package example;

import java.io.UnsupportedEncodingException;

import lanvovia.Page;
import lanvovia.supervisor.LanvoviaException;
import lanvovia.supervisor.PageException;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;
import lanvovia.supervisor.TransactionSequencer;
import lanvovia.tag.Tag;

/**
 * Defaults shared by the example's pages: kept in the history, never clearing it.
 */
public abstract class ExamplePage extends Page {
    private static final long serialVersionUID = 1L;

    public Page outputMain(Page from, RequestParameter req) throws PageException {
        return null;
    }
    public void firstOutputMain(RequestParameter req) {
    }
    public boolean isHistoryClear() {
        return false;
    }
    public boolean isAllowHistoryAdd() {
        return true;
    }
    public String getAliasURI() {
        return null;
    }
    /**
     * Returns only the first value of the item, and null when the item is absent.
     */
    static String value(RequestParameter req, String name) {
        RequestItem item = req.getItem(name);
        return item == null ? null : item.getValue(0);
    }
    /**
     * Escapes &, < and double quotes. & goes first so the entities added by the later replacements
     * are not escaped again; for example a<"b becomes a&lt;&quot;b.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
    /** A link written by this page from a tag with the given target (null for none). */
    String link(String uri, String name, String target) throws UnsupportedEncodingException {
        try {
            return Supervisor.makeWithSessionURI(uri, getCharset(), new Tag(this, name).setAttribute("target", target));
        } catch (LanvoviaException e) {
            // Rethrown unchecked because the method declares only UnsupportedEncodingException.
            throw new IllegalStateException(e);
        }
    }
    String pageLink(PageType to, String name) throws UnsupportedEncodingException {
        // LINK_DEF[0] followed by the page number; for example FORM gives LINK_DEF[0] + "2", since
        // numbers are the ordinal plus one.
        return link(TransactionSequencer.LINK_DEF[0] + to.getNumber(), name, null);
    }
    String ukey() {
        // Page.reflect compares this posted key with a page's own unique key to recognise the
        // instance that a form came from.
        return "<input type=\"hidden\" name=\"lanvovia_page_ukey\" value=\"" + getUniqueKey() + "\">";
    }
}
