package lanvovia.supervisor;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * Forward whose Action does nothing; its output is one empty PostBack (NopOutput).
 */
class NullForward extends Forward {
    @Override
    OutputCall makeOutput(PageFactory pf, int nk, Page lp, RequestParameter r, SessionData sd) {
        return new NopOutput(pf, nk, lp, this, r, sd);
    }
    @Override
    void Action(Supervisor sp, HttpServletResponse res) throws Exception {
    }
}
