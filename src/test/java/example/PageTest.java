/*
 * Tests page output headers, gzip negotiation, download handling with Last-Modified and 304, and
 * the path from a download failure to the supervisor's onError.
 */
package example;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** Show a page, download. */
public class PageTest {
    static String gunzip(byte[] b) throws Exception {
        // The "\A" delimiter makes the scanner return the whole stream as one token.
        return new Scanner(new GZIPInputStream(new ByteArrayInputStream(b)), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void showPage() throws Exception {
        Client c = new Client();
        Client.Res r = c.get("index.html");
        assertEquals(200, r.status);
        // Spaces are removed and the case is lowered so that formatting differences in the header
        // do not matter.
        assertEquals("text/html;charset=utf-8", r.header("Content-Type").replace(" ", "").toLowerCase());
        assertEquals("no-cache", r.header("Pragma"));
        assertEquals("no-cache, no-store, must-revalidate", r.header("Cache-Control"));
        assertTrue(r.text().contains("<h1>lanvovia example</h1>"));
        // A page the factory does not know is answered with 403.
        assertEquals(403, c.get("nothing.html").status);
    }

    @Test
    public void gzipOnlyWhenAccepted() throws Exception {
        Client c = new Client();
        Client.Res r = c.get("index.html", "Accept-Encoding", "gzip");
        assertEquals("gzip", r.header("Content-Encoding"));
        assertTrue(gunzip(r.body).contains("<h1>lanvovia example</h1>"));
        // q=0 refuses gzip, so the body is sent uncompressed.
        r = c.get("index.html", "Accept-Encoding", "deflate, gzip;q=0");
        assertNull(r.header("Content-Encoding"));
        assertTrue(r.text().contains("<h1>"));
        // HTTP/1.0 never gets gzip.
        Socket s = new Socket("localhost", Client.server.getURI().getPort());
        OutputStream out = s.getOutputStream();
        out.write("GET /index.html HTTP/1.0\r\nAccept-Encoding: gzip\r\n\r\n".getBytes("UTF-8"));
        // Reads only the status line and headers, up to the first blank line.
        String head = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\r\n\r\n").next();
        s.close();
        // The request is HTTP/1.0, yet the status line still answers as HTTP/1.1.
        assertTrue(head, head.startsWith("HTTP/1.1 200"));
        assertFalse(head, head.toLowerCase().contains("content-encoding"));
    }

    @Test
    public void downloadWithLastModified() throws Exception {
        Client c = new Client();
        Client.Res r = c.get("data.txt");
        assertEquals(200, r.status);
        assertEquals("text/plain;charset=utf-8", r.header("Content-Type").replace(" ", "").toLowerCase());
        assertEquals("lanvovia example data\n", r.text());
        String modified = r.header("Last-Modified");
        assertEquals(DownloadPage.MODIFIED.toString(), modified);
        // Sending back the same Last-Modified value gets 304, and the epoch date below is older,
        // so it gets the full body.
        assertEquals(304, c.get("data.txt", "If-Modified-Since", modified).status);
        assertEquals(200, c.get("data.txt", "If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").status);
        r = c.get("data.txt", "Accept-Encoding", "gzip");
        // Downloads are gzip-compressed too when the client accepts it.
        assertEquals("gzip", r.header("Content-Encoding"));
        assertEquals("lanvovia example data\n", gunzip(r.body));
    }

    @Test
    public void downloadFailureReachesOnError() throws Exception {
        Gate.last_error = null;
        // The fail parameter makes the download throw, which is answered with 500 and recorded by
        // Gate's onError.
        assertEquals(500, new Client().get("data.txt?fail=1").status);
        assertEquals("download failed", Gate.last_error.getMessage());
    }
}
