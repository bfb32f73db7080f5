/*
 * Tests the page hooks and the commit daemon through ExampleFactory's counters, the debug echo
 * kept in the session, the trace file switched on by Option.spy, and dropping history.
 */
package example;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import lanvovia.supervisor.Option;

/** Hooks, debug echo and trace, history. */
public class HookDebugHistoryTest {
    /**
     * Posts the op from the top page's form and follows the resulting redirect.
     */
    static Client.Res top(Client c, String op) throws Exception {
        Client.Res top = c.get("index.html");
        return c.follow(c.post(top.action(), "lanvovia_page_ukey=" + top.ukey() + "&op=" + op));
    }

    @Test
    public void hooksRunAroundInputOutputAndInDaemon() throws Exception {
        int input = ExampleFactory.input.get();
        int output = ExampleFactory.output.get();
        int commit = ExampleFactory.commit.get();
        top(new Client(), "none");
        // One post and its followed page give exactly two input hooks and at least two output
        // hooks.
        assertEquals(input + 2, ExampleFactory.input.get());
        assertTrue(ExampleFactory.output.get() >= output + 2);
        // Sleeping 1.5 s lets the once-a-second commit daemon run at least once.
        Thread.sleep(1500);
        assertTrue(ExampleFactory.commit.get() > commit);
    }

    @Test
    public void debugEchoIntoSession() throws Exception {
        Client c = new Client();
        Client.Res r = top(c, "debug");
        assertTrue(r.text(), r.text().contains("[top input debug]</p>"));
        Client.Res form = c.get("form.html");
        c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=echo");
        assertTrue(c.get("index.html").text().contains("[form name echo]"));
        r = top(c, "nodebug");
        // After nodebug, the echo for that request no longer appears.
        assertFalse(r.text().contains("[top input nodebug]"));
        // Another session gets no echo.
        assertFalse(top(new Client(), "x").text().contains("class=\"echo\""));
    }

    @Test
    public void traceFile() throws Exception {
        File log = File.createTempFile("lanvovia", ".log");
        // Option.spy with a path turns tracing into that file on; null in finally turns it off
        // again.
        Option.spy(log.getPath());
        try {
            new Client().get("index.html", "Authorization", "Basic secret");
        } finally {
            Option.spy(null);
        }
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        assertTrue(text, text.contains("client access\nGET index.html\n"));
        // The Authorization value is masked in the trace, and the secret never appears.
        assertTrue(text.contains("Authorization : ***"));
        assertFalse(text.contains("secret"));
        assertTrue(text.contains("output(null) call"));
    }

    @Test
    public void dropHistory() throws Exception {
        Client c = new Client();
        String key = c.get(c.get("index.html").link("blank")).find("history (\\d+)");
        assertTrue(c.get("index.html").find("histories: \\[([^\\]]*)").contains(key));
        // After the drop op, the history list shows only "0".
        assertEquals("0", top(c, "drop").find("histories: \\[([^\\]]*)"));
    }
}
