package example;

import static org.junit.Assert.*;

import org.junit.Test;

/** Ajax postbacks, popups and services. */
public class AjaxTest {
    static Client.Res call(Client c, String page, String key, String op) throws Exception {
        // The same key goes into both the Ajax parameter and the page ukey.
        return c.get(page + "?lanvovia_a_ajax=" + key + "&lanvovia_page_ukey=" + key + "&op=" + op);
    }

    @Test
    public void ajaxCallAnswersTagData() throws Exception {
        Client c = new Client();
        // The page key is read out of the rendered page text.
        String key = c.get("ajax.html").find("ukey (\\w+)");
        Client.Res r = call(c, "ajax.html", key, "count");
        assertEquals("application/json;charset=utf-8", r.header("Content-Type").replace(" ", "").toLowerCase());
        // The answer is a JSON array of tag updates. The html is the Ajax part redrawn after one
        // count.
        assertEquals("[{\"tag\":{\"id\":\"" + key + "\",\"html\":\"<div id=\\\"ajax\\\">count 1 history 0 ukey "
                + key + "</div>\\n\"}}]", r.text());
    }

    @Test
    public void ajaxBranches() throws Exception {
        Client c = new Client();
        String key = c.get("ajax.html").find("ukey (\\w+)");
        // An operation that changes nothing answers one empty object.
        assertEquals("[{}]", call(c, "ajax.html", key, "nop").text());
        // A forward to another page answers its redirect URL, and so does a page that is not Ajax.
        Client.Res r = call(c, "ajax.html", key, "top");
        assertTrue(r.text(), r.text().matches("\\[\\{\"location\":\"lanvovia\\.prg\\.\\w+.*\",\"same\":true\\}\\]"));
        String top = c.get("index.html").ukey();
        assertTrue(call(c, "index.html", top, "x").text().startsWith("[{\"location\":\"lanvovia.prg."));

        // The form Ajax call answers the form JSON page.
        r = c.get("ajax.html?lanvovia_form_ajax=" + key + "&lanvovia_page_ukey=" + key + "&op=count");
        assertTrue(r.header("Content-Type").startsWith("text/html"));
        assertTrue(r.text(), r.text().startsWith("<html><body><textarea>[{\"tag\":"));

        // The Service alias answers for the Ajax page.
        assertTrue(c.get("service.html?target=" + key + "&op=count").text().contains("count 2"));
        // The count goes on from 2, so both service calls act on the same page as the Ajax calls.
        r = c.get("service.html?target=" + key + "&op=count&lanvovia_form_ajax=" + key);
        assertTrue(r.text(), r.text().contains("count 3"));
    }

    @Test
    public void popups() throws Exception {
        Client c = new Client();
        String key = c.get("ajax.html").find("ukey (\\w+)");
        String open = call(c, "ajax.html", key, "popup").text();
        assertTrue(open, open.contains("\"type\":\"MODELESS\"") && open.contains("\"active\":false"));
        // The popup ID is cut out of the open answer, to address the popup later.
        String popup = open.replaceFirst(".*\"open\":\\{\"id\":\"(\\w+)\".*", "$1");
        // Open again while it is open: the same popup, active.
        assertTrue(call(c, "ajax.html", key, "popup").text().contains("{\"id\":\"" + popup + "\""));
        assertTrue(call(c, "ajax.html", key, "popup").text().contains("\"active\":true"));
        // A modal dialog opens; then it blocks the modeless popup, and is not opened twice.
        assertTrue(call(c, "ajax.html", key, "dialog").text().contains("\"type\":\"MODAL\""));
        assertEquals("[]", call(c, "ajax.html", key, "popup").text());
        assertEquals("[]", call(c, "ajax.html", key, "dialog").text());
        // An ephemeral popup always opens anew.
        assertTrue(call(c, "ajax.html", key, "ephemeral").text().contains("\"active\":false"));
        // The popup closes by a Closure, shown again as Feedback.
        String closed = call(c, "ajax.html", popup, "close").text();
        // Closing is sent with the popup's own key, and the answer redraws the tag with that
        // popup's ID.
        assertTrue(closed, closed.startsWith("[{\"tag\":{\"id\":\"" + popup + "\"") && closed.contains("POPUP null"));
    }
}
