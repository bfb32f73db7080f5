package lanvovia;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 書式付き文字列。
 */
public class Text {
    private final String text;
    /**
     * @param date 日時
     * @param format {@link SimpleDateFormat}の書式
     */
    public Text(Date date, String format) {
        // Formatted once at construction with the default locale and time zone. Later changes to
        // either do not affect the text.
        text = new SimpleDateFormat(format).format(date);
    }
    public String toString() {
        return text;
    }
}
