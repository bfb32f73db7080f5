package example;

import java.io.PrintWriter;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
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
        return true;
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        return fw;
    }
    public Page outputMain(Page from, RequestParameter req) {
        if (from instanceof FormPage)
            name = ((FormPage) from).name;
        return null;
    }
    public void write(PrintWriter w) {
        w.println("<html><body><p id=\"result\">Hello, " + esc(String.valueOf(name)) + "</p></body></html>");
    }
}
