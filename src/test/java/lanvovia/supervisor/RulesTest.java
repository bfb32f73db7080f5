/*
 * Tests the supervisor's internals from inside its package: building and parsing transition URIs,
 * alias lookup in the page factory, mapping window names to history keys, adding pages to
 * histories and dropping them, trimming Option stack traces and echoing debug output into
 * sessions. One anonymous PageFactory over every PageType serves as the page catalogue for the
 * parsing tests. session() gives a proxy HttpSession with a shared flag that lets a test end it.
 */
package lanvovia.supervisor;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import example.PageType;
import lanvovia.Page;

/** Rules of the supervisor: transition URIs, history keys, histories and Option. */
public class RulesTest {
    static final PageFactory factory = new PageFactory(PageType.values()) {
    };

    @Test
    public void transitionURIRoundTrip() throws Exception {
        TransactionSequencer seq = new TransactionSequencer();
        HistorySet hist = new HistorySet("s");
        // The arguments are the sequencer, source page, target page, source history 5, target
        // history 40 and a flag that makes the URI require a session.
        String uri = TransactionSequencer.makeURI(seq, PageType.TOP, PageType.FORM, 5, 40, true);
        // A leading directory and a jsessionid suffix are ignored, and the first parse through
        // this sequencer is not marked called, while parsing the same URI again is.
        PathData p = TransactionSequencer.parsePath(seq, "dir/" + uri + ";jsessionid=x", factory, hist);
        assertSame(PageType.TOP, p.from.getID());
        assertSame(PageType.FORM, p.to.getID());
        assertEquals(5, (int) p.from_histry);
        assertEquals(40, (int) p.to_histry);
        assertFalse(p.called);
        assertTrue(TransactionSequencer.isMustSession(uri));
        assertTrue(TransactionSequencer.parsePath(seq, uri, factory, hist).called);
        // No sequencer: no sequence number, and parsing without one never marks a repeat.
        uri = TransactionSequencer.makeURI(null, null, PageType.FORM, 0, HistorySet.RAND, false);
        assertFalse(TransactionSequencer.isMustSession(uri));
        p = TransactionSequencer.parsePath(null, uri, factory, hist);
        assertTrue(p.from instanceof Null);
        // Parsing turns the RAND target into a real key and creates that history in hist.
        assertNotEquals(HistorySet.RAND, (int) p.to_histry);
        assertNotNull(hist.get(p.to_histry));
        assertEquals("k", TransactionSequencer.parsePath(seq, "lanvovia.prg.k", factory, null).redirect);
        // A name without the transition prefix, an unknown page number and an unknown kind letter
        // each parse to null.
        assertNull(TransactionSequencer.parsePath(seq, "index.html", factory, null));
        assertNull(TransactionSequencer.parsePath(seq, "lanvovia.s.1.999.0.0", factory, null));
        assertNull(TransactionSequencer.parsePath(seq, "lanvovia.x.1.2.0.0", factory, null));
    }

    @Test
    public void aliasHistoryMarker() throws Exception {
        // The hist.<key>.key. prefix carries a base-36 history key: 2s is 2*36+28 = 100.
        AliasData a = factory.getPage("hist.2s.key.index.html");
        assertSame(PageType.TOP, a.page.getID());
        assertEquals(100, (int) a.to_histry);
        assertNull(factory.getPage("index.htm"));
        assertNull(factory.getPage("index.html").to_histry);
        assertTrue(factory.isAlias("index.html?x=1"));
        assertSame(PageType.FORM, factory.getPage(2).getID());
        assertEquals(-1, factory.getPage(-1).getID().getNumber());
    }

    @Test
    public void historyKeys() throws Exception {
        HistorySet hist = new HistorySet("s");
        // This hashCode is Integer.MIN_VALUE, whose negation overflows, yet toInt still gives a
        // stable key between 0 and RAND.
        assertEquals(Integer.MIN_VALUE, "polygenelubricants".hashCode());
        int key = hist.toInt("polygenelubricants", 0);
        assertTrue(key > 0 && key < HistorySet.RAND);
        assertEquals(key, hist.toInt("polygenelubricants", 0));
        assertEquals(HistorySet.ROOT, hist.toInt("_top", 7));
        assertEquals(7, hist.toInt("_self", 7));
        assertEquals(HistorySet.RAND, hist.toInt("_blank", 7));
        // "Aa" and "BB" share a hashCode: the second name moves on to the next free key.
        assertEquals(2112, hist.toInt("Aa", 0));
        assertEquals(2113, hist.toInt("BB", 0));
        // Dropping ROOT by its key leaves it in place, and dropping all histories keeps only ROOT.
        hist.dropHistory(HistorySet.ROOT);
        assertNotNull(hist.get(HistorySet.ROOT));
        hist.dropHistory();
        assertArrayEquals(new int[] { HistorySet.ROOT }, hist.getAllKey());
    }

    @Test
    public void historyAddAndDropWhileLocked() throws Exception {
        HistorySet set = new HistorySet("s");
        int key = set.toInt("frame", 0);
        History h = set.get(key);
        Page top = PageType.TOP.newInstance();
        h.add(top);
        h.add(PageType.DOWNLOAD.newInstance()); // not allowed in the history
        h.add(PageType.FORM.newInstance());
        // The download page was refused, so only TOP and FORM are kept.
        assertEquals(2, h.getAllPage().length);
        assertSame(top, h.getPage(PageType.TOP));
        assertSame(top, h.getBrowsingPage(top.getUniqueKey()));
        set.dropHistory(key); // while locked by getBrowsingPage
        assertNull(set.get(key));
        h.unlock();
        // Once unlocked, a dropped history refuses new pages with HistoryDroped.
        try {
            h.add(top);
            fail();
        } catch (Child.HistoryDroped e) {
        }
        h.lock();
        h.add(null);
        h.unlock();
        // A page that clears the history leaves only itself.
        History root = set.get(HistorySet.ROOT);
        root.add(top);
        root.add(PageType.RESULT.newInstance());
        assertEquals(1, root.getAllPage().length);
    }

    @Test
    public void optionKeepsCallerFrames() {
        // These frames stand in for Thread.getStackTrace output, with Option and DebugEcho frames
        // above the real caller a.X.run.
        StackTraceElement[] ste = {
                new StackTraceElement("java.lang.Thread", "getStackTrace", null, 1),
                new StackTraceElement("lanvovia.supervisor.Option", "debug", null, 2),
                new StackTraceElement("lanvovia.supervisor.DebugEcho", "echo", null, 3),
                new StackTraceElement("a.X", "run", null, 4) };
        // CR and LF each end a line, so this message gives a, then an empty line, then b.
        Option o = new Option("a\r\nb", ste);
        assertArrayEquals(new String[] { "a", "", "b" }, o.message);
        // The Thread, Option and DebugEcho frames are cut off, leaving only the caller.
        assertEquals(1, o.stack.length);
        assertTrue(o.stack[0].startsWith("a.X.run"));
        // With no Option or DebugEcho frame nothing is cut, not even the Thread frame.
        assertEquals(2, new Option("m", new StackTraceElement[] { ste[0], ste[3] }).stack.length);
    }

    @Test
    public void secondFactoryOfAClassReplacesTheFirst() {
        class Factory extends PageFactory {
        }
        PageFactory.Information first = new Factory().getInformation();
        assertTrue(first.isRunning());
        PageFactory.Information second = new Factory().getInformation();
        // Creating the second factory of the same class stops the first.
        assertFalse(first.isRunning());
        int count = 0;
        for (PageFactory.Information i : Option.getPageFactoryInformation())
            if (i.getName().equals(second.getName()))
                count++;
        // The information list holds this class name once, for the second factory.
        assertEquals(1, count);
        assertTrue(second.isRunning());
    }

    /** A session that keeps its attributes, and throws once invalid. */
    static HttpSession session(final String id, final boolean[] valid) {
        final HashMap<String, Object> attr = new HashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, m, a) -> {
                    // getId answers even after the session ends, while every other method then
                    // throws IllegalStateException, as an invalidated servlet session does.
                    if (m.getName().equals("getId"))
                        return id;
                    if (!valid[0])
                        throw new IllegalStateException("invalid");
                    if (m.getName().equals("getAttribute"))
                        return attr.get(a[0]);
                    if (m.getName().equals("setAttribute"))
                        attr.put((String) a[0], a[1]);
                    return null;
                });
    }

    @Test
    public void debugEchoByClassPrefix() {
        boolean[] valid = { true };
        HttpSession hit = session("hit", valid), miss = session("miss", valid);
        Option.setDebugMode();
        // Registration matches by class-name prefix: Rules is a prefix of RulesTest, the caller of
        // debug, while RulesX is not.
        Option.entryDebug("lanvovia.supervisor.Rules", hit, "k");
        Option.entryDebug("lanvovia.supervisor.RulesX", miss, "k");
        Option.debug("one %d", 1);
        List<?> echo = (List<?>) hit.getAttribute("k");
        assertEquals("one 1", ((Option) echo.get(0)).message[0]);
        // The echoed stack starts at the test method, past Option's own frames.
        assertTrue(((Option) echo.get(0)).stack[0].startsWith("lanvovia.supervisor.RulesTest.debugEchoByClassPrefix"));
        assertNull(miss.getAttribute("k"));
        Option.removeDebug(hit, "k");
        Option.debug("two");
        assertEquals(1, echo.size());
        Option.entryDebug("lanvovia.supervisor.Rules", hit, "k");
        // The session now throws on attribute access, which debug must absorb.
        valid[0] = false;
        Option.debug("three"); // an ended session: no echo, no exception
        Option.removeDebug(hit, "k");
    }
}
