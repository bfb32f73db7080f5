/*
 * A PrintWriter that collects a page's output in a StringWriter and sends it only when writeTo is
 * called. It sends either encoded bytes with an exact Content-Length, or plain text copied into
 * another writer.
 */
package lanvovia.supervisor;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * ページの出力をいったん貯めてから応答へ書き出すWriter。書き出し前の例外では何も送りません。
 */
class CacheWriter extends PrintWriter {
    private final String charset;
    CacheWriter(Page page, String mime, RequestParameter param, SessionData data) {
        super(new StringWriter());
        // The charset comes from the parent page, so the encoding follows the page the output
        // belongs to.
        charset = page.getParentPage().getCharset();
    }
    void writeTo(HttpServletResponse res) throws Exception {
        flush();
        // out is the StringWriter passed to super. The length of the encoded bytes, not the number
        // of characters, becomes the Content-Length.
        byte[] b = out.toString().getBytes(charset);
        res.setContentLength(b.length);
        res.getOutputStream().write(b);
    }
    void writeTo(HttpServletResponse res, PrintWriter w) {
        flush();
        w.write(out.toString());
        w.flush();
    }
}
