package example;

import static org.junit.Assert.*;

import org.junit.Test;

/** J4 redirect after POST. */
public class PrgTest {
    @Test
    public void postAnswersRedirectToStoredResult() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        Client.Res r = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Hanako");
        assertEquals(302, r.status);
        String location = r.header("Location");
        assertTrue(location, location.matches("http://localhost:\\d+/lanvovia\\.prg\\.\\w+"));
        Client.Res result = c.get(location);
        assertEquals("Hello, Hanako", result.find("id=\"result\">([^<]*)"));
        // A reload shows the same result.
        assertEquals(result.text(), c.get(location).text());
        assertEquals(404, c.get("lanvovia.prg.zzz").status);
    }

    @Test
    public void repeatedPostGoesToStoredResult() throws Exception {
        Client c = new Client();
        Client.Res form = c.get("form.html");
        Client.Res first = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Jiro");
        int input = ExampleFactory.input.get();
        Client.Res again = c.post(form.action(), "lanvovia_page_ukey=" + form.ukey() + "&name=Saburo");
        assertEquals(302, again.status);
        assertEquals(first.header("Location"), again.header("Location"));
        assertEquals(input, ExampleFactory.input.get());
        assertEquals("Hello, Jiro", c.follow(again).find("id=\"result\">([^<]*)"));
    }

    @Test
    public void downloadIsNeverRedirected() throws Exception {
        Client.Res r = new Client().post("data.txt", "x=1");
        assertEquals(200, r.status);
        assertEquals("lanvovia example data\n", r.text());
    }
}
