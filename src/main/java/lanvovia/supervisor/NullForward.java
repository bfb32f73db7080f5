package lanvovia.supervisor;

import javax.servlet.http.HttpServletResponse;

/**
 * Forward whose Action does nothing.
 */
class NullForward extends Forward {
    @Override
    void Action(Supervisor sp, HttpServletResponse res) throws Exception {
    }
}
