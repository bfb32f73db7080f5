/*
 * A page that answers for another page under an alias URI. It accepts every request by returning
 * itself from reflect, and it neither clears the history nor adds itself to it.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 別名URIで呼ばれ、他のページに代わって応答するページ。inputMainで{@link #page}(応答するページ)と
 * {@link #last}(その遷移元)を設定します。
 */
public abstract class Service extends Page {
    private static final long serialVersionUID = 1L;
    /** 応答するページ。nullなら返した遷移だけを行う */
    protected Page page;
    /** 応答するページの遷移元 */
    protected Page last;

    /** どのリクエストも受け付けます。 */
    public Page reflect(RequestParameter req) {
        return this;
    }
    public boolean isHistoryClear() {
        return false;
    }
    public boolean isAllowHistoryAdd() {
        return false;
    }
}
