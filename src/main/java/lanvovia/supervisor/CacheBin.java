/*
 * Reads a download's whole stream into memory before touching the response, then sets the content
 * type and writes the bytes. The bytes are gzip-compressed when gzip_f was set at construction.
 */
package lanvovia.supervisor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Downloadable;

/**
 * ダウンロードの内容をいったん読み切ってから、必要ならgzipで応答へ書き出します。
 */
class CacheBin {
    private final String mime;
    private final boolean gzip_f;
    CacheBin(String mime, boolean gzip_f) {
        this.mime = mime;
        this.gzip_f = gzip_f;
    }
    void write(Downloadable d, RequestParameter param, SessionData data, HttpServletResponse res)
            throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = d.getInputStream();
        try {
            byte[] b = new byte[8192];
            // Copies until read returns -1 at end of stream. Because the input is read completely
            // first, a read failure happens before any response header is set.
            for (int n; (n = in.read(b)) > 0;)
                buf.write(b, 0, n);
        } finally {
            in.close();
        }
        res.setContentType(mime);
        if (gzip_f) {
            GZIPOutputStream gz = new GZIPOutputStream(res.getOutputStream());
            buf.writeTo(gz);
            // finish writes the gzip trailer without closing the servlet output stream.
            gz.finish();
        } else {
            // Content length is set only on the uncompressed path, since the compressed size is
            // not known until gzip has finished.
            res.setContentLength(buf.size());
            buf.writeTo(res.getOutputStream());
        }
    }
}
