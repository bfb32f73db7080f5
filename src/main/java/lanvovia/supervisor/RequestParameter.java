/*
 * Collects one request's parameters under their names, in arrival order, together with the method,
 * the path below the context, and the Supervisor. setParam must run before the URI, session and
 * header methods are used, since they read the stored servlet request. The header helpers return
 * null for absent headers and split q-weighted lists. The User-Agent is classified into mobile
 * carriers and crawlers by fixed text matches.
 */
package lanvovia.supervisor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ページへ渡すリクエストの内容。
 */
public class RequestParameter {
    /** HTTPメソッド */
    public static enum Method {
        GET, POST
    }
    /** 携帯電話のキャリア */
    public static enum Mobile {
        NO_MOBILE, DOCOMO, AU, J_PHONE
    }
    /** 検索エンジンのクローラー */
    public static enum SearchEngine {
        NO_SEARCHENGINE, GOOGLE, BING, YAHOO, BAIDU, OTHER
    }
    /**
     * q値付きヘッダーの値。
     */
    public static class HeaderQuality {
        private final String value;
        private final Float quality;
        /**
         * quality is null when no q parameter was given, not 1.
         */
        HeaderQuality(String value, Float quality) {
            this.value = value;
            this.quality = quality;
        }
        public String getValue() {
            return value;
        }
        /** @return q値。指定がなければnull */
        public Float getQuality() {
            return quality;
        }
    }

    /**
     * LinkedHashMap keeps names in the order they were first added; repeated names share one
     * RequestItem.
     */
    private final LinkedHashMap<String, RequestItem> item = new LinkedHashMap<String, RequestItem>();
    private Method method;
    private HttpServletRequest request;
    private Supervisor sv;
    private URI uri;
    private boolean ajax_f = false;

    RequestParameter() {
    }
    private void add(String key, String value, String file_name, byte[] data) {
        RequestItem it = item.get(key);
        if (it == null) {
            it = new RequestItem();
            item.put(key, it);
        }
        it.add(value, file_name, data);
    }
    void addItem(String key, String value) {
        add(key, value, null, null);
    }
    void addItem(String key, String file_name, byte[] data) {
        // For a file, the file name is stored twice, as value and as name, so getValue also works
        // for file fields.
        add(key, file_name, file_name, data);
    }
    /**
     * @param key 項目名
     * @return 項目。なければnull
     */
    public RequestItem getItem(String key) {
        return item.get(key);
    }
    public int getItemCount() {
        return item.size();
    }
    void setParam(Method m, HttpServletRequest request, Supervisor sv) throws LanvoviaException {
        method = m;
        this.request = request;
        this.sv = sv;
        // getPathInfo is null when the servlet mapping covers the whole path, so empty text is
        // used instead. Example: /app plus /x gives /app/x, which becomes the URI app/x.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        try {
            // This URI constructor quotes illegal characters such as spaces instead of rejecting
            // them, so a b has the raw path a%20b.
            uri = new URI(null, null, path.startsWith("/") ? path.substring(1) : path, null);
        } catch (URISyntaxException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new LanvoviaException(e.getMessage());
        }
    }
    public Method getMethod() {
        return method;
    }
    /** @return コンテキストパスより下のパス(先頭の/なし) */
    public URI getURI() {
        return uri;
    }
    Supervisor getSupervisor() {
        return sv;
    }
    /** @return 現在のセッション。なければnull */
    public HttpSession getSession() {
        // Passing false means no session is created; the result is null when none exists.
        return request.getSession(false);
    }
    /**
     * セッションIDを新しくします。セッションのデータと履歴は引き継がれます。
     * @return 新しいセッション
     */
    public HttpSession makeNewSession() {
        return sv.makeNewSession(request.getSession(false));
    }
    /** @return このリクエストのサーバー情報 */
    public PageServerInformation getPageServerInformation() {
        return Supervisor.getPageServerInformation();
    }
    void markAjaxCalled() {
        ajax_f = true;
    }
    boolean isAjaxCalled() {
        return ajax_f;
    }
    public String[] getHeaderNames() {
        return Collections.list(request.getHeaderNames()).toArray(new String[0]);
    }
    /**
     * @param name ヘッダー名
     * @return 値。ヘッダーがなければnull
     */
    public String[] getHeader(String name) {
        ArrayList<String> ret = Collections.list(request.getHeaders(name));
        // An absent header gives null rather than an empty array.
        return ret.isEmpty() ? null : ret.toArray(new String[0]);
    }
    /**
     * カンマ区切りの値とそのq値。
     * @param name ヘッダー名
     * @return 値。ヘッダーがなければnull
     */
    public HeaderQuality[] getHeaderWithQuality(String name) {
        String[] head = getHeader(name);
        if (head == null)
            return null;
        ArrayList<HeaderQuality> ret = new ArrayList<HeaderQuality>();
        for (String h : head) {
            for (String v : h.split(",")) {
                String[] part = v.split(";");
                Float q = null;
                for (int i = 1; i < part.length; i++) {
                    String[] kv = part[i].split("=", 2);
                    // Parameter names and values are trimmed, so "q = 0.5" is still read. Other
                    // parameters are ignored, and a later q overrides an earlier one.
                    if (kv.length == 2 && "q".equals(kv[0].trim())) {
                        try {
                            q = Float.valueOf(kv[1].trim());
                        } catch (NumberFormatException e) {
                            // An unparsable q value counts as 0, the lowest weight.
                            q = 0f;
                        }
                    }
                }
                // Values keep their header order; nothing here sorts them by q.
                ret.add(new HeaderQuality(part[0].trim(), q));
            }
        }
        return ret.toArray(new HeaderQuality[0]);
    }
    private String agent() {
        String a = request.getHeader("User-Agent");
        // A missing User-Agent becomes empty text, so both judge methods then return their NO_
        // values.
        return a == null ? "" : a;
    }
    /** @return User-Agentから判定した携帯電話のキャリア */
    public Mobile judgeMobile() {
        String a = agent();
        // The carrier checks match only the start of the agent string and are case-sensitive.
        if (a.startsWith("DoCoMo"))
            return Mobile.DOCOMO;
        if (a.startsWith("KDDI") || a.startsWith("UP.Browser"))
            return Mobile.AU;
        if (a.startsWith("J-PHONE") || a.startsWith("Vodafone") || a.startsWith("SoftBank"))
            return Mobile.J_PHONE;
        return Mobile.NO_MOBILE;
    }
    /** @return User-Agentから判定した検索エンジン */
    public SearchEngine judgeSearchEngine() {
        // The agent is lowercased first, so these matches ignore case. Named crawlers are checked
        // before the generic words bot, crawler and spider, so Googlebot gives GOOGLE rather than
        // OTHER.
        String a = agent().toLowerCase();
        if (a.contains("googlebot"))
            return SearchEngine.GOOGLE;
        if (a.contains("bingbot"))
            return SearchEngine.BING;
        if (a.contains("slurp"))
            return SearchEngine.YAHOO;
        if (a.contains("baiduspider"))
            return SearchEngine.BAIDU;
        if (a.contains("bot") || a.contains("crawler") || a.contains("spider"))
            return SearchEngine.OTHER;
        return SearchEngine.NO_SEARCHENGINE;
    }
}
