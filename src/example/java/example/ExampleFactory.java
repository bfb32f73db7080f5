/*
 * Registers every PageType with PageFactory and supplies a PageHooker whose three callbacks each
 * add one to a static counter; the top page prints these counters. The counters are static and
 * atomic, so all request threads share them, and the shown code never resets them.
 */
package example;

import java.util.concurrent.atomic.AtomicInteger;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.ui.PageHooker;

/**
 * The example's pages, and a hooker that counts the calls it gets.
 */
public class ExampleFactory extends PageFactory {
    public static final AtomicInteger input = new AtomicInteger();
    public static final AtomicInteger output = new AtomicInteger();
    public static final AtomicInteger commit = new AtomicInteger();
    /**
     * beforeInput returns the forward it was given, so counting never changes navigation.
     */
    private final PageHooker hooker = new PageHooker() {
        public Forward beforeInput(Page page, RequestParameter param, Forward forward) {
            input.incrementAndGet();
            return forward;
        }
        public void afterOutput(Page last, Page current, RequestParameter param) {
            output.incrementAndGet();
        }
        public void commitDaemon() {
            commit.incrementAndGet();
        }
    };
    public ExampleFactory() {
        super(PageType.values());
    }
    public PageHooker getPageHooker() {
        return hooker;
    }
}
