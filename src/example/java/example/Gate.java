package example;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.UploadableSupervisor;

/**
 * The example application's Gate: a PRG application that accepts uploads. Errors and illegal
 * requests are remembered, and an illegal request restarts from the top page.
 */
public class Gate extends UploadableSupervisor {
    /**
     * A single static factory serves every Gate instance, so the hook counters add up across all
     * of them.
     */
    static final ExampleFactory factory = new ExampleFactory();
    /**
     * Read on each call of getRequestMaxCount, so a change applies to later requests.
     */
    public static volatile int max_count = 100;
    public static volatile Throwable last_error;
    public static volatile IllegalRequest last_illegal;

    public PageFactory getPageFactory() {
        return factory;
    }
    public void onError(Throwable e) {
        last_error = e;
    }
    public Forward onIllegalRequest(IllegalRequest reason, RequestParameter req, Page from, Page to) {
        last_illegal = reason;
        // Every illegal request restarts at the top page. Only the most recent reason is kept.
        return new Forward(PageType.TOP);
    }
    public int getRequestMaxCount() {
        return max_count;
    }
    public boolean isPRG() {
        return true;
    }
}
