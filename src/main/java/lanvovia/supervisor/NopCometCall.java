/*
 * Comet call whose reply is NopOutput's single empty PostBack.
 */
package lanvovia.supervisor;

import lanvovia.ajax.data.PostBack;

class NopCometCall extends CometCall {
    NopCometCall(PageFactory pf, History h, Forward f) {
        super(pf, h, f);
    }
    @Override
    PostBack[] make() throws Exception {
        return NopOutput._make();
    }
}
