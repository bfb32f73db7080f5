/*
 * Page with no behavior of its own: inputMain passes the given Forward through unchanged,
 * outputMain returns null, and firstOutputMain does nothing.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * ページがないことを示すページ。{@link PageFactory#getNullPage()}が返します。
 */
public class Null extends NullPage {
    private static final long serialVersionUID = 1L;
    public Forward inputMain(RequestParameter req, Forward fw) {
        return fw;
    }
    public Page outputMain(Page from, RequestParameter req) {
        return null;
    }
    public void firstOutputMain(RequestParameter req) {
    }
}
