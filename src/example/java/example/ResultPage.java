package example;

import java.io.PrintWriter;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.ForwardPage;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;

/**
 * The result of the form: greets the name or names the uploaded file. It clears its history.
 */
public class ResultPage extends ExamplePage {
    private static final long serialVersionUID = 1L;
    private String name = "";

    public PageID getID() {
        return PageType.RESULT;
    }
    public boolean isHistoryClear() {
        // The history is cleared before this page is added to it.
        return true;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        return fw;
    }
    /** Without a name there is nothing to show: the output goes on to the top page. */
    public Page outputMain(Page from, RequestParameter req) {
        // The name is taken only when coming from FormPage; any other page, or a null from, gives
        // null.
        name = from instanceof FormPage ? ((FormPage) from).name : null;
        // A null name never reaches write here: the output goes on to the top page instead.
        return name == null ? new ForwardPage(new Forward(PageType.TOP)) : null;
    }
    public void write(PrintWriter w) {
        w.println("<html><body><p id=\"result\">Hello, " + esc(name) + "</p></body></html>");
    }
}
