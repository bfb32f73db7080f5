package lanvovia.ui;

import lanvovia.supervisor.RequestParameter;

/**
 * <p>能クリック部品を表すインタフェース。</p>
 *
 */
public interface Clickable {
    /**
     * クリックされたかを調べる。
     *
     * @return クリックされたらtrue
     */
    public boolean isClicked();

    /**
     * クリックされたかを設定。
     *
     * @param flag クリックされたらtrueを設定
     */
    public void setClicked(boolean flag);

    /**
     * ユーザーオブジェクト。<br>
     * ユーザー情報を任意に格納する。
     *
     * @return ユーザーオブジェクト
     */
    public Object getUserData();

    /**
     * ユーザーオブジェクトを格納。
     *
     * @param data ユーザーオブジェクト
     */
    public void setUserData(Object data);

    /**
     * リクエストに対するクリックのチェック。
     *
     * @param param リクエストパラメータ
     * @return クリックされたらtrue
     */
    public boolean isClicked(RequestParameter param);
}
