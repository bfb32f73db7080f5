/*
 * One class serves both the popup and the dialog and reports the type it was built for as its ID.
 * An op close answers with a Closure of this page, and any other op keeps the default destination.
 * write shows the type and the popup type the framework set.
 */
package example;

import java.io.PrintWriter;

import lanvovia.supervisor.AjaxSupport;
import lanvovia.supervisor.Closure;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;

/**
 * The popup and the dialog that the Ajax page opens; op close closes it.
 */
public class PopupPage extends ExamplePage {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed at construction by PageType.newInstance.
     */
    private final PageType id;

    PopupPage(PageType id) {
        this.id = id;
    }
    public PageID getID() {
        return id;
    }
    public AjaxSupport getAjaxSupport() {
        return AjaxSupport.YES;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        return "close".equals(value(req, "op")) ? new Closure(this) : fw;
    }
    public void write(PrintWriter w) {
        // getPopupType is null until setPopupType is called, and then the text "null" is printed.
        w.println("<div id=\"popup\">" + id + " " + getPopupType() + "</div>");
    }
}
