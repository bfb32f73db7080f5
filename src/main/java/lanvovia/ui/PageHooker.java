package lanvovia.ui;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;

/**
 * <p>ページのフック用インタフェース。</p>
 *
 */
public interface PageHooker {
    /**
     * ページ入力前処理。
     *
     * @param page ページ
     * @param param リクエストパラメータ
     * @param forward フォワードパス
     * @return フォワードパス
     * @throws Exception 例外
     */
    public Forward beforeInput(Page page, RequestParameter param, Forward forward)
        throws Exception;

    /**
     * ページ出力後処理。
     *
     * @param last 最後に出力しようとしたページ
     * @param current 現在表示ページ
     * @param param リクエストパラメータ
     * @throws Exception 例外
     */
    public void afterOutput(Page last, Page current, RequestParameter param) throws Exception;

    /**
     * データストレージコミットデーモン。
     */
    public void commitDaemon();
}
