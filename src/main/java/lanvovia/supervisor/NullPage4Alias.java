/*
 * Adds no behavior to Null; it differs only by its type.
 */
package lanvovia.supervisor;

/**
 * 別名URIへの要求の遷移元に置く空ページ。
 */
final class NullPage4Alias extends Null {
    private static final long serialVersionUID = 1L;
}
