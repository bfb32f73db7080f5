/*
 * Output that produces nothing: call() does no page output, and make() returns one PostBack built
 * with no arguments. The static _make lets NopCometCall reply the same way.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.ajax.data.PostBack;

class NopOutput extends OutputCall {
    NopOutput(
        PageFactory pf,
        int nk,
        Page lp,
        Forward fw,
        RequestParameter r,
        SessionData sd
    ) {
        super(pf, nk, lp, fw, r, sd);
    }
    @Override
    void call(PageFactory pf, boolean refresh_f) throws Throwable {
    }
    static PostBack[] _make() throws Exception {
        Option.trace("NOP JSON");
        return new PostBack[] { new PostBack() };
    }
    @Override
    PostBack[] make() throws Exception {
        return _make();
    }
}
