/*
 * Base class for building replies sent from the server: subclasses implement make to produce the
 * PostBack array, and the constructor stores nothing.
 */
package lanvovia.supervisor;

import lanvovia.ajax.data.PostBack;

/**
 * サーバーから送る応答の生成。
 */
abstract class CometCall {
    CometCall(PageFactory pf, History h, Forward f) {
    }
    abstract PostBack[] make() throws Exception;
}
