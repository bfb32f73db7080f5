/*
 * Answers Ajax requests for the example's ajax page. inputMain reads the item op and picks what
 * the framework does next: it can count, do nothing, open a popup, a dialog or an ephemeral popup,
 * or go to the top page. write renders a fragment with the count, the history key and this
 * instance's unique key. The count is a field of this instance, and the shown code never resets
 * it.
 */
package example;

import java.io.PrintWriter;

import lanvovia.supervisor.AjaxSupport;
import lanvovia.supervisor.DialogType;
import lanvovia.supervisor.EphemeralPopup;
import lanvovia.supervisor.Feedback;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.Popup;
import lanvovia.supervisor.RequestParameter;

/**
 * ajax.html: an Ajax page. Its op counts up, does nothing, opens a modeless popup, a modal dialog
 * or an ephemeral popup, or goes to the top page.
 */
public class AjaxPage extends ExamplePage {
    private static final long serialVersionUID = 1L;
    /**
     * Only op count raises this, and write shows it.
     */
    private int count = 0;

    public PageID getID() {
        return PageType.AJAX;
    }
    public String getAliasURI() {
        return "ajax.html";
    }
    public AjaxSupport getAjaxSupport() {
        return AjaxSupport.YES;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        // String.valueOf turns a missing item (null from value) into the text "null", so none of
        // the equals tests below meets a null, and an absent op falls through to fw.
        String op = String.valueOf(value(req, "op"));
        if (op.equals("count")) {
            count++;
            // A Feedback on this page renders the same instance again, so the new count appears.
            return new Feedback(this);
        }
        // Per Page's contract, null from inputMain means the default destination.
        if (op.equals("nop"))
            return null;
        if (op.equals("popup"))
            return new Popup(PageType.POPUP, DialogType.MODELESS, null);
        if (op.equals("dialog"))
            return new Popup(PageType.DIALOG, DialogType.MODAL, null);
        if (op.equals("ephemeral"))
            return new EphemeralPopup(PageType.POPUP, DialogType.MODELESS, null);
        if (op.equals("top"))
            return new Forward(PageType.TOP);
        return fw;
    }
    public void write(PrintWriter w) {
        w.println("<div id=\"ajax\">count " + count + " history " + getHistoryKey() + " ukey " + getUniqueKey()
                + "</div>");
    }
}
