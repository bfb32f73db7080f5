/*
 * Test HTTP client for the example application. The first call to base() starts the server through
 * Main.start(0) and caches its URL for every client. Each instance keeps the cookies it receives
 * and sends them back with a fixed User-Agent, so one instance acts as one browser session.
 * Redirects are returned as they are, and follow takes one step.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A cookie-keeping HTTP client for the example started once in Jetty on a free port.
 */
public class Client {
    static Server server;
    static String base;
    final Map<String, String> cookies = new LinkedHashMap<String, String>();
    String agent = "Mozilla/5.0 (test)";

    /**
     * Synchronized so that tests running at the same time start only one server.
     */
    static synchronized String base() throws Exception {
        if (server == null) {
            server = Main.start(0);
            // Port 0 lets the OS choose a free port, and the port actually bound is read from the
            // first connector.
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base;
    }

    public static class Res {
        int status;
        Map<String, List<String>> headers;
        byte[] body;
        String text() throws Exception {
            return new String(body, "UTF-8");
        }
        String header(String name) {
            List<String> v = headers.get(name);
            // Only the first value of a repeated header is returned.
            return v == null ? null : v.get(0);
        }
        String find(String regex) throws Exception {
            Matcher m = Pattern.compile(regex).matcher(text());
            // The regex must contain a capture group; its first group is returned, or null when
            // there is no match.
            return m.find() ? m.group(1) : null;
        }
        String link(String id) throws Exception {
            // Matches only tags where the id attribute comes before href.
            return find("id=\"" + id + "\"[^>]*href=\"([^\"]*)\"");
        }
        String ukey() throws Exception {
            return find("lanvovia_page_ukey\" value=\"([^\"]*)\"");
        }
        String action() throws Exception {
            return find("action=\"([^\"]*)\"");
        }
    }

    Res get(String path, String... head) throws Exception {
        return send("GET", path, null, null, head);
    }
    Res post(String path, String form, String... head) throws Exception {
        return send("POST", path, form.getBytes("UTF-8"), "application/x-www-form-urlencoded", head);
    }
    Res multipart(String path, String ukey, byte[] file) throws Exception {
        String b = "----lanvovia";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body has two parts, the page ukey field and a text file named a.txt, separated by
        // the fixed boundary.
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"lanvovia_page_ukey\"\r\n\r\n" + ukey
                + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
        out.write(file);
        out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        return send("POST", path, out.toByteArray(), "multipart/form-data; boundary=" + b);
    }
    /** Follows a redirect, if the response is one. */
    Res follow(Res r) throws Exception {
        // Only 302 and 303 are followed, and only one step; the Location value goes to get as it
        // is.
        return r.status == 302 || r.status == 303 ? get(r.header("Location")) : r;
    }
    Res send(String method, String path, byte[] body, String type, String... head) throws Exception {
        // A path starting with "http" is used as an absolute URL, and any other path is resolved
        // against the shared server.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base() + path)
                .openConnection();
        // Redirects must reach the tests as 302/303 responses so that their Location can be
        // checked.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", agent);
        StringBuilder ck = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet())
            ck.append(ck.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        if (ck.length() > 0)
            c.setRequestProperty("Cookie", ck.toString());
        // Extra headers come in name/value pairs, so head must have an even length.
        for (int i = 0; i < head.length; i += 2)
            c.setRequestProperty(head[i], head[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        Res r = new Res();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        List<String> set = r.headers.get("Set-Cookie");
        for (int i = 0; set != null && i < set.size(); i++) {
            // Only the name=value part before the first ';' is kept, with the split limited to 2
            // so that '=' inside the value survives; a later cookie with the same name replaces
            // the earlier one.
            String[] kv = set.get(i).split(";")[0].split("=", 2);
            cookies.put(kv[0], kv[1]);
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // are read from the error stream, which may be null.
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) > 0;)
            buf.write(b, 0, n);
        r.body = buf.toByteArray();
        return r;
    }
}
