/*
 * Integration tests for error handling, request limits, session renewal and file upload against
 * the example server. Most tests use a new Client so that each starts its own session. Tests that
 * change Gate's static settings restore them in finally so that later tests see the defaults.
 */
package example;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/** Errors, limits and sessions, upload. */
public class ErrorTest {
    /**
     * Loads form.html for a fresh action URL and ukey, then posts the given op with name=n.
     */
    static Client.Res op(Client c, String op) throws Exception {
        Client.Res form = c.get("form.html");
        return c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=n&op=" + op);
    }

    @Test
    public void errorClearsSession() throws Exception {
        Client c = new Client();
        Gate.last_error = null;
        // The error op fails with 500, and Gate.last_error holds the exception the application
        // threw.
        assertEquals(500, op(c, "error").status);
        assertEquals("example error", Gate.last_error.getMessage());
        String old = c.cookies.get("JSESSIONID");
        c.get("index.html");
        // A new JSESSIONID on the next request shows that the error ended the old session.
        assertNotEquals(old, c.cookies.get("JSESSIONID"));
    }

    @Test
    public void forwardsOfInput() throws Exception {
        Client c = new Client();
        // The status op answers 404, and leave redirects to an external URL.
        assertEquals(404, op(c, "status").status);
        Client.Res r = op(c, "leave");
        assertEquals(302, r.status);
        assertEquals("https://www.example.com/", r.header("Location"));
        // The cookie op's result is followed, and the cookie it sets is then held by the client.
        c.follow(op(c, "cookie"));
        assertEquals("cookie", c.cookies.get("example"));
        // session_clear_f: the result is shown, then the session is gone.
        String old = c.cookies.get("JSESSIONID");
        r = op(c, "logout");
        assertEquals(200, r.status);
        assertTrue(r.text().contains("id=\"result\""));
        c.get("index.html");
        assertNotEquals(old, c.cookies.get("JSESSIONID"));
        // Without a name the output goes on to the top page, written after the session is cleared.
        Client.Res form = c.get("form.html");
        // Posting without name takes the logout branch that goes on to the top page.
        r = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&op=logout");
        assertEquals(200, r.status);
        assertTrue(r.text().contains("id=\"history\""));
    }

    @Test
    public void newSessionKeepsData() throws Exception {
        Client c = new Client();
        // Opens the page linked as "blank" from the top page and reads its history number.
        String key = c.get(c.get("index.html").link("blank")).find("history (\\d+)");
        String old = c.cookies.get("JSESSIONID");
        // The newsession op changes the session id, and the following assertions check that the
        // message and the earlier history survive the change.
        Client.Res r = c.follow(op(c, "newsession"));
        assertNotEquals(old, c.cookies.get("JSESSIONID"));
        assertEquals("new session", r.find("id=\"message\">([^<]*)"));
        assertTrue(c.get("index.html").find("histories: \\[([^\\]]*)").contains(key));
    }

    @Test
    public void limits() throws Exception {
        // teapot_f makes every request answer 418 until it is reset.
        Gate.factory.teapot_f = true;
        try {
            assertEquals(418, new Client().get("index.html").status);
        } finally {
            Gate.factory.teapot_f = false;
        }
        // With a limit of one concurrent request, two background posts of the wait op occupy the
        // server.
        Gate.max_count = 1;
        List<Thread> wait = new ArrayList<Thread>();
        try {
            for (int i = 0; i < 2; i++) {
                final Client c = new Client();
                final Client.Res form = c.get("form.html");
                Thread t = new Thread() {
                    public void run() {
                        try {
                            // Failures in the background posts are ignored; only the third
                            // request's status is checked.
                            c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&op=wait");
                        } catch (Exception e) {
                        }
                    }
                };
                t.start();
                wait.add(t);
            }
            // The pause gives both posts time to arrive, so the check depends on timing.
            Thread.sleep(500);
            assertEquals(503, new Client().get("index.html").status);
        } finally {
            for (Thread t : wait)
                t.join();
            Gate.max_count = 100;
        }
        // Once the limit is restored, a normal request succeeds again.
        assertEquals(200, new Client().get("index.html").status);
    }

    @Test
    public void upload() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        // The five-byte "hello" upload is followed to its result page, which reports the file name
        // and size.
        Client.Res r = c.follow(c.multipart(form.action(), form.ukey(), "hello".getBytes("UTF-8")));
        assertEquals("Hello, a.txt (5 bytes)", r.find("id=\"result\">([^<]*)"));
        // Over the source page's limit: 413, and the session stays.
        form = c.get("form.html");
        String session = c.cookies.get("JSESSIONID");
        // 2000 bytes exceed the form page's upload limit and give 413; the ukey and session checks
        // below show that the rejection keeps both.
        assertEquals(413, c.multipart(form.action(), form.ukey(), new byte[2000]).status);
        assertEquals(form.ukey(), c.get("form.html").ukey());
        assertEquals(session, c.cookies.get("JSESSIONID"));
    }

    @Test
    public void multipartNeedsUploadableGate() throws Exception {
        // A plain Supervisor, not the uploadable one, is served with the same page factory on its
        // own free port.
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.addServlet(new ServletHolder(new Supervisor() {
            public PageFactory getPageFactory() {
                return Gate.factory;
            }
            public void onError(Throwable e) {
            }
            public Forward onIllegalRequest(IllegalRequest reason, RequestParameter req, Page from, Page to) {
                return null;
            }
            public int getRequestMaxCount() {
                return 0;
            }
            public boolean isPRG() {
                return false;
            }
        }), "/*");
        server.setHandler(ctx);
        server.start();
        try {
            Client c = new Client();
            String base = "http://localhost:" + server.getURI().getPort() + "/";
            Client.Res form = c.get(base + "form.html");
            // Without multipart support, the upload is answered with 422.
            assertEquals(422, c.multipart(base + form.action(), form.ukey(), new byte[1]).status);
        } finally {
            server.stop();
        }
    }
}
