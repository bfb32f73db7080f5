/*
 * Pairs the page found by an alias URI with the history key to output it to. The key is null when
 * the URI carried no key mark.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 別名URIで引いたページと、その出力先の履歴キー。
 */
class AliasData {
    final Page page;
    final Integer to_histry;
    AliasData(Page page, Integer to_histry) {
        this.page = page;
        this.to_histry = to_histry;
    }
}
