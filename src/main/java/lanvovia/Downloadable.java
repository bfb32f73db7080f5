package lanvovia;

import java.io.InputStream;

import lanvovia.supervisor.PageException;

/**
 * ダウンロード出力するページ。{@link Page#getContentType()}で型を示します。
 */
public interface Downloadable {
    /**
     * 出力内容の取得。
     * @return ストリーム
     * @throws PageException 処理の継続が不可能(ブラウザには500を返す)
     */
    public InputStream getInputStream() throws PageException;
}
