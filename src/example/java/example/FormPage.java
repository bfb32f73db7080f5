/*
 * Handles a small form. inputMain reads op and name and deals first with each op that has a
 * special outcome: an exception, a 404 status, an outside URI, a session clear, a cookie, a new
 * session or a one-second wait. It then checks for an uploaded file, and otherwise forwards to the
 * result page. name is package-visible because ResultPage reads it from this page in its
 * outputMain, and message appears when write next renders the page. Repeats of the same request
 * are checked, and uploads are capped at 1024 bytes.
 */
package example;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.servlet.http.Cookie;

import lanvovia.supervisor.Feedback;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.Option;
import lanvovia.supervisor.PageException;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestItem;
import lanvovia.supervisor.RequestParameter;

/**
 * form.html: a name goes to the result page (an empty one shows this page again); a file upload of
 * at most 1024 bytes; buttons for the error paths.
 */
public class FormPage extends ExamplePage {
    private static final long serialVersionUID = 1L;
    /**
     * ResultPage.outputMain reads this as the text to greet. It comes from the name item or from
     * the uploaded file's description.
     */
    String name;
    /**
     * Kept across renders; nothing clears it after it is shown.
     */
    private String message = "";

    public PageID getID() {
        return PageType.FORM;
    }
    public String getAliasURI() {
        return "form.html";
    }
    public boolean isCheckRepeatSameRequest() {
        return true;
    }
    public int getUploadMaxBytes() {
        return 1024;
    }
    public Forward inputMain(RequestParameter req, Forward fw) throws PageException {
        String op = value(req, "op");
        name = value(req, "name");
        // Built before the op checks so that logout and cookie can mark it and still fall through
        // to the default path.
        Forward ret = new Forward(PageType.RESULT);
        if ("error".equals(op))
            throw new PageException("example error");
        if ("status".equals(op))
            return new Forward(404);
        if ("leave".equals(op))
            return new Forward(URI.create("https://www.example.com/"));
        // No return here. Because op is set, the empty-name check below does not stop logout, so
        // it forwards to the result page with the session-clear flag set.
        if ("logout".equals(op))
            ret.session_clear_f = true;
        // Like logout, this falls through and reaches return ret with the cookie added.
        if ("cookie".equals(op))
            ret.addCookie(new Cookie("example", "cookie"));
        if ("newsession".equals(op)) {
            req.makeNewSession();
            message = "new session";
            return new Feedback(this);
        }
        if ("wait".equals(op)) {
            try {
                // An interruption ends the wait early, and the page is still rendered again.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return new Feedback(this);
        }
        RequestItem file = req.getItem("file");
        // An upload wins over the name field; name becomes, for example, "a.txt (12 bytes)".
        if (file != null && file.getFile(0) != null) {
            name = file.getFileName(0) + " (" + file.getFile(0).length + " bytes)";
            return ret;
        }
        Option.debug("form name %s", name);
        // Only a plain send with no op and an empty or missing name stays on this page. Any button
        // op with an empty name still goes to the result page.
        if (op == null && (name == null || name.isEmpty())) {
            message = "name is empty";
            return new Feedback(this);
        }
        return ret;
    }
    public void write(PrintWriter w) throws UnsupportedEncodingException {
        // Both forms post to the result page's link. The hidden ukey lets Page.reflect match the
        // post to this instance.
        String action = pageLink(PageType.RESULT, "form");
        w.println("<html><body><p id=\"history\">history " + getHistoryKey() + "</p><p id=\"message\">"
                + esc(message) + "</p>");
        w.println("<form method=\"post\" action=\"" + action + "\">" + ukey()
                + "<input name=\"name\"><button>send</button>");
        // Each button submits op with its own value, and inputMain dispatches on that value.
        for (String op : new String[] { "error", "status", "leave", "cookie", "logout", "newsession", "wait" })
            w.println("<button name=\"op\" value=\"" + op + "\">" + op + "</button>");
        w.println("</form><form method=\"post\" enctype=\"multipart/form-data\" action=\"" + action + "\">" + ukey()
                + "<input type=\"file\" name=\"file\"><button>upload</button></form></body></html>");
    }
}
