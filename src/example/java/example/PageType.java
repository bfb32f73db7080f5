/*
 * Lists the example's pages. getNumber numbers them from 1 in declaration order, and newInstance
 * creates the matching page class.
 */
package example;

import lanvovia.Page;
import lanvovia.supervisor.PageID;

/**
 * The example's page types.
 */
public enum PageType implements PageID {
    TOP, FORM, RESULT, AJAX, POPUP, DIALOG, SERVICE, DOWNLOAD;

    /**
     * TOP is 1 and DOWNLOAD is 8; reordering the constants changes every page number.
     */
    public int getNumber() {
        return ordinal() + 1;
    }
    public Page newInstance() {
        switch (this) {
        case TOP:
            return new TopPage();
        case FORM:
            return new FormPage();
        case RESULT:
            return new ResultPage();
        case AJAX:
            return new AjaxPage();
        case SERVICE:
            return new ServicePage();
        case DOWNLOAD:
            return new DownloadPage();
        default:
            // Both POPUP and DIALOG reach this branch and share PopupPage, which keeps the
            // constant as its ID.
            return new PopupPage(this);
        }
    }
}
