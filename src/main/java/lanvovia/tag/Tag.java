package lanvovia.tag;

import java.io.Serializable;
import java.util.HashMap;

import lanvovia.Page;

/**
 * ページに属するHTMLタグ。
 */
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Page page;
    private final String name;
    private final HashMap<String, String> attr = new HashMap<String, String>();
    /**
     * @param page 所属ページ
     * @param name タグ名
     */
    public Tag(Page page, String name) {
        this.page = page;
        // Tag and attribute names are lowercased, so setAttribute("ID", v) is found by
        // getAttributeToString("id").
        this.name = name.toLowerCase();
    }
    public Page getAssignedPage() {
        return page;
    }
    public String getName() {
        return name;
    }
    /**
     * @param key 属性名
     * @param value 属性値
     * @return this
     */
    public Tag setAttribute(String key, String value) {
        // Setting the same name again replaces the value.
        attr.put(key.toLowerCase(), value);
        return this;
    }
    /**
     * @param key 属性名
     * @return 属性値。なければnull
     */
    public String getAttributeToString(String key) {
        return attr.get(key.toLowerCase());
    }
}
