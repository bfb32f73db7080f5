package lanvovia.supervisor;

import lanvovia.ajax.data.PostBack;

/**
 * サーバーから送る応答の生成。
 */
abstract class CometCall {
    final PageFactory factory;
    final History history;
    final Forward forward;
    CometCall(PageFactory pf, History h, Forward f) {
        factory = pf;
        history = h;
        forward = f;
    }
    abstract PostBack[] make() throws Exception;
}
