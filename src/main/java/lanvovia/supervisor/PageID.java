package lanvovia.supervisor;

import lanvovia.Page;

/**
 * ページの種別。アプリケーションのページ種別enumが実装します。
 */
public interface PageID {
    /** @return ページ番号 */
    public int getNumber();
    /** @return このIDのページの新しいインスタンス */
    public Page newInstance();
}
