/*
 * Looks up, in the first history of the session's history set, the page whose unique key the item
 * target gives. It answers with a Feedback on that page, or with a 404 when nothing matches. The
 * page found is stored in the inherited fields page and last.
 */
package example;

import java.io.PrintWriter;

import lanvovia.Page;
import lanvovia.supervisor.Feedback;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.History;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Service;

/**
 * service.html: answers for the page of the root history whose unique key the item target names.
 */
public class ServicePage extends Service {
    private static final long serialVersionUID = 1L;

    public PageID getID() {
        return PageType.SERVICE;
    }
    public String getAliasURI() {
        return "service.html";
    }
    public Forward inputMain(RequestParameter req, Forward fw) {
        // Only the history at index 0 is searched.
        History h = getPageServerInformation().getHistorySet().get(0);
        // A missing target item passes null as the key.
        page = h.getBrowsingPage(ExamplePage.value(req, "target"));
        h.unlock();
        last = page;
        // page and last are fields inherited from Service.
        return page == null ? new Forward(404) : new Feedback(page);
    }
    public Page outputMain(Page from, RequestParameter req) {
        return null;
    }
    public void firstOutputMain(RequestParameter req) {
    }
    public void write(PrintWriter w) {
    }
}
