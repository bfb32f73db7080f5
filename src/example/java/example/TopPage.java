/*
 * Renders the example's index page: links of each kind, the session's history keys, the hook
 * counters and any debug echo messages. It also handles the ops from its own form. inputMain
 * either calls dropHistory on the history set or switches the debug echo on or off for the
 * session. outputMain copies the echo list from the session and the port from the Host header into
 * fields, and write uses only those fields, not the request. echo is transient, so serializing the
 * page loses it.
 */
package example;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpSession;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.HistorySet;
import lanvovia.supervisor.Option;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.TransactionSequencer;

/**
 * index.html: links of every kind, the session's history keys, the hook counts and the debug echo.
 * Its form drops the other histories or switches the debug echo of the example's classes.
 */
public class TopPage extends ExamplePage {
    private static final long serialVersionUID = 1L;
    /**
     * The session attribute name under which the debug echo list is registered and removed.
     */
    static final String ECHO = "example.debug";
    /** Read in outputMain: write may run after the Gate has cleared the session. */
    private transient Object echo;
    /**
     * The digits after the last colon of the Host header, or "0" when there are none.
     */
    private String port = "0";

    public PageID getID() {
        return PageType.TOP;
    }
    public String getAliasURI() {
        return "index.html";
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        String op = value(req, "op");
        if ("drop".equals(op)) {
            getPageServerInformation().getHistorySet().dropHistory();
        } else if ("debug".equals(op)) {
            Option.setDebugMode();
            // Debug mode is switched on before the echo for classes under "example." is registered
            // into the session attribute ECHO.
            Option.entryDebug("example.", req.getSession(), ECHO);
        } else if ("nodebug".equals(op)) {
            Option.removeDebug(req.getSession(), ECHO);
        }
        // Runs for every op, including none, so with the echo on the input itself is logged.
        Option.debug("top input %s", op);
        return fw;
    }
    public Page outputMain(Page from, RequestParameter req) {
        HttpSession session = req.getSession();
        // With no session, echo stays null and write prints no echo lines.
        echo = session == null ? null : session.getAttribute(ECHO);
        String[] host = req.getHeader("Host");
        // For example, Host "localhost:8080" gives "8080", while "localhost" or a missing header
        // gives "0". Only the last colon counts, so "[::1]:8080" also gives "8080".
        port = host != null && host[0].matches(".*:\\d+") ? host[0].substring(host[0].lastIndexOf(':') + 1) : "0";
        return null;
    }
    public void write(PrintWriter w) throws UnsupportedEncodingException {
        HistorySet hist = getPageServerInformation().getHistorySet();
        int[] keys = hist.getAllKey();
        // Sorted so the keys are listed in ascending order whatever order the set returns.
        Arrays.sort(keys);
        w.println("<html><head><title>lanvovia example</title></head><body><h1>lanvovia example</h1><ul>");
        w.println("<li><a id=\"form\" href=\"" + pageLink(PageType.FORM, "a") + "\">form</a>");
        w.println("<li><a id=\"blank\" target=\"_blank\" href=\""
                + link(TransactionSequencer.LINK_DEF[0] + PageType.FORM.getNumber(), "a", "_blank")
                + "\">form in a new window</a>");
        w.println("<li><a id=\"frame\" target=\"side\" href=\"" + link("ajax.html", "a", "side")
                + "\">ajax page in the frame side</a>");
        w.println("<li><a id=\"ajax\" href=\"" + link("ajax.html", "a", null) + "\">ajax page</a>");
        w.println("<li><a id=\"download\" href=\"" + link("data.txt", "a", null) + "\">download</a>");
        // LINK_DEF[1] followed by the port and the path. When no port was found, the link is built
        // with "0".
        w.println("<li><a id=\"host\" href=\"" + link(TransactionSequencer.LINK_DEF[1] + port + "/index.html", "a", null)
                + "\">this page by host link</a>");
        w.println("<li><a id=\"outside\" href=\"" + link("https://www.example.com/", "a", null) + "\">outside</a>");
        w.println("</ul><p id=\"history\">histories: " + Arrays.toString(keys) + " (this page: " + getHistoryKey()
                + ")</p>");
        w.println("<p id=\"hook\">hooks: input " + ExampleFactory.input + ", output " + ExampleFactory.output
                + ", commit " + ExampleFactory.commit + "</p>");
        // Each element is cast to Option and printed as its time and its escaped message array.
        if (echo instanceof ArrayList)
            for (Object o : (ArrayList<?>) echo)
                w.println("<p class=\"echo\">" + ((Option) o).now + " " + esc(Arrays.toString(((Option) o).message)) + "</p>");
        // Posts back to the top page itself with the ukey, so inputMain receives the op.
        w.println("<form method=\"post\" action=\"" + pageLink(PageType.TOP, "form") + "\">" + ukey()
                + "<button name=\"op\" value=\"drop\">drop other histories</button>"
                + "<button name=\"op\" value=\"debug\">debug echo on</button>"
                + "<button name=\"op\" value=\"nodebug\">debug echo off</button></form></body></html>");
    }
}
