/*
 * Runs a page's input and output phases with the page and request parameter held in two
 * thread-locals, so code called during a phase can read them back through getCurrentPage and
 * getCurrentRequestParameter. Both input and output set the thread-locals first and remove them in
 * finally, so even a failing phase leaves nothing behind for the next request on the same thread.
 * doStart launches a background thread that calls each registered page factory's commitDaemon hook
 * about once a second, and isSafeFreeMemory reports whether enough heap is left.
 */
package lanvovia.supervisor;

import lanvovia.Page;
import lanvovia.ui.PageHooker;

/**
 * アプリケーションのコードを、処理中のページとリクエストをスレッドに置いて実行します。
 */
class SandBox {
    /**
     * Both thread-locals are filled only while input or output is running on this thread; outside
     * them the getters return null.
     */
    private static final ThreadLocal<Page> current = new ThreadLocal<Page>();
    private static final ThreadLocal<RequestParameter> request = new ThreadLocal<RequestParameter>();
    /** コミットデーモンの呼び出し間隔(ミリ秒) */
    private static final long COMMIT_INTERVAL = 1000;

    static Page getCurrentPage() {
        return current.get();
    }
    static RequestParameter getCurrentRequestParameter() {
        return request.get();
    }
    static Forward input(PageFactory pf, Page page, RequestParameter req, Forward fw) throws Exception {
        current.set(page);
        request.set(req);
        try {
            PageHooker h = pf.getPageHooker();
            // The hooker runs before the page, and the forward it returns replaces the default one
            // that inputMain receives.
            if (h != null)
                fw = h.beforeInput(page, req, fw);
            Forward ret = page.inputMain(req, fw);
            // Only an Ajax page answers postbacks; any other page goes on with the default forward.
            if (ret == null)
                ret = req.isAjaxCalled() && page.getParentPage().isAjax() ? new NullForward() : fw;
            return ret;
        } finally {
            current.remove();
            request.remove();
        }
    }
    static Page output(PageFactory pf, Page page, Page from, RequestParameter req, boolean refresh_f)
            throws Exception {
        current.set(page);
        request.set(req);
        try {
            // On a refresh, firstOutput runs before output, so the page can prepare itself before
            // it is written.
            if (refresh_f)
                page.firstOutput(req);
            Page ret = page.output(from, req);
            PageHooker h = pf.getPageHooker();
            // The after hook is given the page output returned, or the current page itself when
            // output returned null.
            if (h != null)
                h.afterOutput(page, ret == null ? page : ret, req);
            return ret;
        } finally {
            current.remove();
            request.remove();
        }
    }
    /**
     * 稼働中の各アプリケーションのフックのcommitDaemon()を定期的に呼ぶデーモンを開始します。
     */
    static void doStart() {
        Thread t = new Thread("lanvovia commit daemon") {
            public void run() {
                // The loop never ends; a Throwable from any hooker goes to Option.debug, which
                // skips the remaining factories for that round, and the next round starts after
                // the following sleep.
                while (true) {
                    try {
                        sleep(COMMIT_INTERVAL);
                        for (PageFactory.Information i : Option.getPageFactoryInformation()) {
                            PageHooker h = i.getPageFactory().getPageHooker();
                            if (h != null)
                                h.commitDaemon();
                        }
                    } catch (Throwable e) {
                        Option.debug(e);
                    }
                }
            }
        };
        // As a daemon thread, it does not keep the JVM alive on shutdown.
        t.setDaemon(true);
        t.start();
    }
    /** 最大ヒープの5%以上が空いていればtrue */
    static boolean isSafeFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        // Free heap is the part not yet taken from the OS plus the free part of what is taken:
        // with max 1000 MB, total 400 MB and free 100 MB, this gives 700 MB, above the 50 MB
        // threshold (1000 / 20), so the result is true.
        long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
        return free > rt.maxMemory() / 20;
    }
}
