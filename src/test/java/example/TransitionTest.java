package example;

import static org.junit.Assert.*;

import org.junit.Test;

import lanvovia.supervisor.Supervisor.IllegalRequest;

/** Follow a link, submit a form and illegal requests, URL helpers. */
public class TransitionTest {
    @Test
    public void followLinkIntoItsHistory() throws Exception {
        Client c = new Client();
        Client.Res top = c.get("index.html");
        Client.Res form = c.get(top.link("form"));
        assertEquals(200, form.status);
        // A plain link stays in the root history, key 0.
        assertEquals("0", form.find("history (\\d+)"));
        // _blank opens a new history, and the page lives in it.
        form = c.get(c.get("index.html").link("blank"));
        String key = form.find("history (\\d+)");
        assertNotEquals("0", key);
        assertTrue(c.get("index.html").find("histories: \\[([^\\]]*)").contains(key));
        // A frame name has its own history key, carried by the alias marker.
        Client.Res frame = c.get(top.link("frame"));
        assertNotEquals("0", frame.find("history (\\d+) ukey"));
    }

    @Test
    public void submitForm() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        Client.Res r = c.follow(c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Taro"));
        assertEquals("Hello, Taro", r.find("id=\"result\">([^<]*)"));
        // An empty name is fed back to the same page instance.
        form = c.get("form.html");
        r = c.follow(c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name="));
        assertEquals("name is empty", r.find("id=\"message\">([^<]*)"));
        assertEquals(form.ukey(), r.ukey());
        // That page stays in its session's history: another client never gets it.
        assertNotEquals(form.ukey(), new Client().get("form.html").ukey());
        // The result page without a name forwards during output (ForwardPage) to the top page.
        form = c.get("form.html");
        r = c.follow(c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&op=none"));
        assertTrue(r.text().contains("<h1>lanvovia example</h1>"));
    }

    static void assertIllegal(IllegalRequest reason, Client.Res r) throws Exception {
        // last_illegal is static, so it is cleared afterwards to keep a later assertion from
        // seeing an old reason.
        assertEquals(reason, Gate.last_illegal);
        assertTrue("the Gate's Forward to the top page is obeyed", r.text().contains("<h1>lanvovia example</h1>"));
        Gate.last_illegal = null;
    }

    @Test
    public void illegalRequests() throws Exception {
        Client c = new Client();
        String link = c.get("index.html").link("form");
        assertEquals(200, c.get(link).status);
        // Requesting the same transition link a second time counts as a repeat.
        assertIllegal(IllegalRequest.REPEAT_SAME_REQUEST, c.get(link));

        Client.Res form = c.get("form.html");
        // A ukey that names no page in the history is refused.
        assertIllegal(IllegalRequest.DISAPPROVAL_REQUEST,
                c.follow(c.post(form.action(), "lanvovia_page_ukey=nothing&name=x")));

        // The form page is not in the history of a new window.
        String action = form.action().replaceFirst("\\.0\\.0", ".2s.2s");
        assertIllegal(IllegalRequest.NOT_FOUND_HISTORY, c.get(action));

        // A copied link in a new client, and the same client with another User-Agent.
        Client other = new Client();
        // "lanvovia.s." links need a session. Cutting off ";jsessionid" sends the link without the
        // session it was made for.
        assertIllegal(IllegalRequest.SESSION_ERROR, other.get(link.split(";")[0]));
        String next = c.get("index.html").link("form");
        c.agent = "another browser";
        // The session is checked against the User-Agent it was created with.
        assertIllegal(IllegalRequest.SESSION_ERROR, c.get(next));

        Client bot = new Client();
        bot.agent = "Mozilla/5.0 (compatible; Googlebot/2.1)";
        // A bot gets 403 for a session link instead of the forward to the top page. Its own links
        // use the "lanvovia.n." form, which it may follow.
        assertEquals(403, bot.get(link.split(";")[0]).status);
        String bot_link = bot.get("index.html").link("form");
        assertTrue(bot_link, bot_link.startsWith("lanvovia.n."));
        assertEquals(200, bot.get(bot_link).status);
    }

    @Test
    public void linkKinds() throws Exception {
        Client.Res top = new Client().get("index.html");
        assertTrue(top.link("form").matches("lanvovia\\.s\\.1\\.2\\.0\\.0\\.\\w+(;jsessionid=.*)?"));
        // The _blank link carries Integer.MAX_VALUE in base 36 as its target history. The request
        // gets a fresh key instead, as checked earlier in followLinkIntoItsHistory.
        assertTrue(top.link("blank").startsWith("lanvovia.s.1.2.0." + Integer.toString(Integer.MAX_VALUE, 36)));
        // A frame link puts the base-36 hashCode of the frame name between "hist." and ".key.".
        assertEquals("hist." + Integer.toString("side".hashCode(), 36) + ".key.ajax.html", top.link("frame"));
        assertEquals("ajax.html", top.link("ajax"));
        assertTrue(top.link("host").startsWith(Client.base() + "index.html"));
        assertEquals("https://www.example.com/", top.link("outside"));
        Gate gate = new Gate();
        // Other hosts, mailto and bare fragments are not this host's URIs. A relative path is.
        assertFalse(gate.isMyHostURI("https://www.example.com/"));
        assertFalse(gate.isMyHostURI("mailto:a@example.com"));
        assertFalse(gate.isMyHostURI("#top"));
        assertTrue(gate.isMyHostURI("index.html"));
    }
}
