/*
 * Only a holder for HistoryDroped, which History throws when a dropped history is used; the
 * exception's message carries the history number.
 */
package lanvovia.supervisor;

/**
 * ウィンドウやフレームごとの履歴に関する例外の置き場。
 */
public class Child {
    /**
     * 削除された履歴を使おうとした。
     */
    public static class HistoryDroped extends RuntimeException {
        private static final long serialVersionUID = 1L;
        HistoryDroped(int key) {
            super("history " + key + " droped");
        }
    }
}
