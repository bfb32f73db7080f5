/*
 * Snapshot of a DataHolder's server information, taken at construction, that a page keeps after
 * the request. Each value is read once, so later reassignments of the DataHolder's fields are not
 * seen. The history set and sequencer are the same objects the session data held at that moment.
 */
package lanvovia.supervisor;

/**
 * ページが最後に処理したリクエストのサーバー情報。
 */
public class PageServerInformation implements ServerInformation {
    private final PageFactory factory;
    private final TransactionSequencer seq;
    private final boolean search_f;
    private final String server;
    private final String context;
    private final HistorySet hist;

    PageServerInformation(DataHolder h) {
        factory = h.getPageFactory();
        seq = h.getTransactionSequencer();
        search_f = h.isSearchEngine();
        server = h.getServerName();
        context = h.getContextPath();
        hist = h.getHistorySet();
    }
    public PageFactory getPageFactory() {
        return factory;
    }
    public TransactionSequencer getTransactionSequencer() {
        return seq;
    }
    public boolean isSearchEngine() {
        return search_f;
    }
    public String getServerName() {
        return server;
    }
    public String getContextPath() {
        return context;
    }
    /** @return そのセッションの履歴 */
    public HistorySet getHistorySet() {
        return hist;
    }
}
