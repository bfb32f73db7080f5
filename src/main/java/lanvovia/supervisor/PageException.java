/*
 * Checked exception for page processing that cannot continue, built from either a message or a
 * cause.
 */
package lanvovia.supervisor;

/**
 * ページ処理の継続が不可能な例外。ブラウザには500を返します。
 */
public class PageException extends Exception {
    private static final long serialVersionUID = 1L;
    public PageException(String message) {
        super(message);
    }
    public PageException(Throwable cause) {
        super(cause);
    }
}
