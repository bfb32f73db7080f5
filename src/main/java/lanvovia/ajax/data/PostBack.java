/*
 * Holds one Ajax reply for serialization to the client. Each constructor fills one kind of
 * instruction (navigate to a URL, replace a tag, or open a popup), and the no-argument form leaves
 * every field null.
 */
package lanvovia.ajax.data;

import java.io.Serializable;

/**
 * Ajax応答1件。空なら何もしない応答です。
 */
public class PostBack implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 遷移先URL */
    String location;
    /** 遷移先が同じアプリ内ならtrue */
    Boolean same;
    /** 更新するタグ */
    TagData tag;
    /** 開くポップアップ */
    Open open;

    public PostBack() {
    }
    public PostBack(String url, boolean same_f) {
        location = url;
        // same is a boxed Boolean, so replies that are not navigation leave it null.
        same = same_f;
    }
    public PostBack(TagData data) {
        tag = data;
    }
    public PostBack(Open data) {
        open = data;
    }
}
