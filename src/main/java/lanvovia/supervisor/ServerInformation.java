/*
 * Gives request handling its serving context: page factory, transaction sequencer, history set,
 * server name, context path and a search-engine flag.
 */
package lanvovia.supervisor;

/**
 * リクエストを処理しているサーバーの情報。
 */
interface ServerInformation {
    PageFactory getPageFactory();
    TransactionSequencer getTransactionSequencer();
    boolean isSearchEngine();
    String getServerName();
    String getContextPath();
    HistorySet getHistorySet();
}
