/*
 * Tests the redirect-after-POST flow through a Client that sends GET and POST requests and reads
 * status, headers and page text. A posted form is answered with a 302 whose Location names a
 * stored result, and that result can be fetched again with the same text. A repeated post of the
 * same page key reuses that result, and ExampleFactory.input is read around the repeat to show
 * that no second input was handled.
 */
package example;

import static org.junit.Assert.*;

import org.junit.Test;

/** Redirect after POST. */
public class PrgTest {
    @Test
    public void postAnswersRedirectToStoredResult() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        // The post must carry the ukey read from the form page under lanvovia_page_ukey.
        Client.Res r = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Hanako");
        assertEquals(302, r.status);
        String location = r.header("Location");
        assertTrue(location, location.matches("http://localhost:\\d+/lanvovia\\.prg\\.\\w+"));
        Client.Res result = c.get(location);
        assertEquals("Hello, Hanako", result.find("id=\"result\">([^<]*)"));
        // A reload shows the same result.
        assertEquals(result.text(), c.get(location).text());
        // A stored-result name that was never issued gives 404.
        assertEquals(404, c.get("lanvovia.prg.zzz").status);
    }

    @Test
    public void storedResultShownAgainResolvesItsLinks() throws Exception {
        Client c = new Client();
        Client.Res top = c.get("index.html");
        String stored = c.post(top.action(), "lanvovia_page_ukey=" + top.ukey() + "&op=nodebug").header("Location");
        Client.Res form = c.get(c.get(stored).link("form"));
        // The result page clears the history; the stored top page, shown again, is registered anew.
        c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Shiro");
        assertTrue(c.get(c.get(stored).link("form")).text().contains("id=\"message\""));
    }

    @Test
    public void repeatedPostGoesToStoredResult() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        Client.Res first = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Jiro");
        // Taken after the first post, so the second post can be shown to leave it unchanged.
        int input = ExampleFactory.input.get();
        Client.Res again = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Saburo");
        assertEquals(302, again.status);
        assertEquals(first.header("Location"), again.header("Location"));
        assertEquals(input, ExampleFactory.input.get());
        assertEquals("Hello, Jiro", c.follow(again).find("id=\"result\">([^<]*)"));
    }

    @Test
    public void downloadIsNeverRedirected() throws Exception {
        // A download page answers a POST with its content and status 200, not with a redirect.
        Client.Res r = new Client().post("data.txt", "x=1");
        assertEquals(200, r.status);
        assertEquals("lanvovia example data\n", r.text());
    }
}
