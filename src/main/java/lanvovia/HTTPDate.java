/*
 * Holds an HTTP date as whole seconds since the epoch and parses or formats it in the RFC 1123 GMT
 * form. Milliseconds are dropped at construction, so compareTo and toString work to the second.
 */
package lanvovia;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTPヘッダーの日付(RFC 1123)。秒単位で比較します。
 */
public class HTTPDate implements Comparable<HTTPDate>, Serializable {
    private static final long serialVersionUID = 1L;
    private final long sec;
    /**
     * A new formatter on each call, because SimpleDateFormat keeps mutable state and cannot be
     * shared between threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }
    /**
     * @param date 日時
     */
    public HTTPDate(Date date) {
        // Integer division truncates toward zero: 1500 ms gives 1 second, and -1500 ms gives -1.
        sec = date.getTime() / 1000;
    }
    /**
     * @param date ヘッダー文字列
     * @throws ParseException 書式エラー
     */
    public HTTPDate(String date) throws ParseException {
        // Surrounding whitespace is trimmed first; text that does not fit the GMT pattern throws
        // ParseException.
        this(format().parse(date.trim()));
    }
    public int compareTo(HTTPDate d) {
        return Long.compare(sec, d.sec);
    }
    public String toString() {
        return format().format(new Date(sec * 1000));
    }
}
