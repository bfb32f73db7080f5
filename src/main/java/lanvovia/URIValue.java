/*
 * Percent-encodes a URI one character at a time. ASCII letters and digits and the characters in
 * ALLOW, including %, pass through unchanged, and every other character becomes the %XX form of
 * its bytes in the given charset. When xml_f is set, & is written as &amp; instead.
 */
package lanvovia;

import java.io.UnsupportedEncodingException;

/**
 * URIに使えない文字を%エンコードします。既存の%エスケープと予約文字はそのまま残します。
 */
public class URIValue {
    /**
     * % is allowed so existing escapes such as %20 are not encoded again.
     */
    private static final String ALLOW = "-_.!~*'()%;/?:@&=+$,#[]";
    /**
     * @param uri URI
     * @param enc マルチバイト文字の文字コード。nullならUTF-8
     * @param xml_f XMLページ向けに&amp;をエスケープする場合にtrue
     * @return エンコード済みURI
     * @throws UnsupportedEncodingException 文字コードエラー
     */
    public static String encode(String uri, String enc, boolean xml_f) throws UnsupportedEncodingException {
        if (enc == null)
            enc = "UTF-8";
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '&' && xml_f) {
                buf.append("&amp;");
            } else if (c < 0x80 && (Character.isLetterOrDigit(c) || ALLOW.indexOf(c) >= 0)) {
                buf.append(c);
            } else {
                // A high surrogate is encoded together with the next char, so a supplementary
                // character becomes one full byte sequence. A lone é in UTF-8 gives %C3%A9.
                int end = Character.isHighSurrogate(c) && i + 1 < uri.length() ? i + 2 : i + 1;
                for (byte b : uri.substring(i, end).getBytes(enc))
                    buf.append(String.format("%%%02X", b & 0xFF));
                // Skips the char already encoded as part of the pair, since the loop's i++ then
                // moves to end.
                i = end - 1;
            }
        }
        return buf.toString();
    }
    public static String encode(String uri, String enc) throws UnsupportedEncodingException {
        return encode(uri, enc, false);
    }
}
