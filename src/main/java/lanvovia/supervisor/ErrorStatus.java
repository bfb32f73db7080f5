/*
 * Sends a status only while the response is not committed. Codes of 400 and above go through
 * sendError; lower codes only set the status, for example 302 becomes setStatus(302).
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletResponse;

/**
 * エラーステータスの送信。
 */
class ErrorStatus {
    static void send(HttpServletResponse res, int status) throws Exception {
        if (res.isCommitted())
            return;
        if (status >= 400)
            res.sendError(status);
        else
            res.setStatus(status);
    }
}
