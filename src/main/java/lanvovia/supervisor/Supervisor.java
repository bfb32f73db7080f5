/*
 * Serves each GET or POST on a clone of this servlet: preset builds a per-request DataHolder,
 * doAction runs the page transition, and write/writeWork send the chosen page. preset restores or
 * creates the SessionData kept in the HTTP session, parses the parameters and registers the holder
 * in two static maps, one keyed by the current thread and one by the clone; doMain removes both
 * entries in a finally block. Static helpers such as makeWithSessionURI and
 * getPageServerInformation look the holder up in those maps. doAction resolves source and target
 * pages from the path or an alias and checks history, Ajax, PRG and repeat keys, handing illegal
 * cases to onIllegalRequest. It then runs the source page's input through SandBox and renders
 * through OutputHolder, and the result goes out as a redirect, a JSON reply, gzip or plain output
 * before the shown page is recorded in the session history.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.URIValue;
import lanvovia.ajax.Ajax;
import lanvovia.tag.Tag;

/**
 * 各スレッド（RequestParameter）に対するスーパーバイザです。
 *
 */
public abstract class Supervisor extends HttpServlet implements Cloneable {

    /**
     * 不当な遷移時や履歴管理からもれたときに{@code onIllegalRequest}へ渡される種別です。
     */
    public static enum IllegalRequest {
	/**
	 * 同一リクエストが繰り返された
	 */
	REPEAT_SAME_REQUEST,
	/**
	 * 不当な遷移
	 */
	DISAPPROVAL_REQUEST,
	/**
	 * 履歴のキーが履歴から引き出せない
	 */
	NOT_FOUND_HISTORY,
	/**
	 * セッションの現状と操作経過とに乖離が発生した
	 */
	SESSION_ERROR;

	private static final long serialVersionUID = 1L;
    }

    /**
     * Wraps a cause so that preset can report it with status 413; onErrorDebug keeps the session
     * for that status.
     */
    class ExceptionTooLong extends Exception {
	ExceptionTooLong(Throwable e) {
	    super(e);
	}
    }

    /**
     * Prefix lengths of the three TransactionSequencer.LINK_DEF markers, so that a URI segment can
     * be matched and stripped with substring. Index 0 marks a page link; 1 and 2 mark host links.
     */
    private static final int[] LINK_LEN = {
	    TransactionSequencer.LINK_DEF[0].length(),
	    TransactionSequencer.LINK_DEF[1].length(),
	    TransactionSequencer.LINK_DEF[2].length() };
    /**
     * Indexed by the same marker number as LINK_LEN: the scheme written before the server name for
     * host markers 1 and 2. Entry 0 is never read, because page markers go through resolvePage.
     */
    private static final String[] LINK_PROT = { "", "http://", "https://" };
    /**
     * Both maps are read and written only while holding the lock of data_map_th, including lookups
     * in data_map_sv.
     */
    private static volatile HashMap<Thread, DataHolder> data_map_th;
    private static volatile HashMap<Supervisor, DataHolder> data_map_sv;
    final static String SESSION_DATA = "lanvovia$data";
    static {
	// Runs once when the class is loaded, before either map exists.
	SandBox.doStart();
	data_map_th = new HashMap<Thread, DataHolder>();
	data_map_sv = new HashMap<Supervisor, DataHolder>();
    }

    /**
     * Shared source page for requests whose path is an alias to a page that is not a Service, so
     * that they start from an empty source rather than one parsed from the path.
     */
    private static final Page null4alias;
    /**
     * Factory page ids for the pages that render Ajax replies as JSON: -1 for lanvovia_a_ajax
     * calls and -2 for lanvovia_form_ajax calls.
     */
    private static final int PAGE_ID_JSON = -1;
    private static final int PAGE_ID_FORM_JSON = -2;
    static {
	null4alias = new NullPage4Alias();
    }
    /**
     * Ajax呼び出し時のリクエストのキーです。
     */
    public final static String A_AJAX_KEY = "lanvovia_a_ajax";

    /**
     * Turns one page-marker segment into a transition URI. Everything after the marker is parsed
     * as an integer page id. If the page exists, its id becomes the target, and the original query
     * and fragment are appended to the URI made by TransactionSequencer. Any exception is printed
     * and its message is returned as the segment text, so this method never throws.
     */
    private static String resolvePage(ServerInformation holder, Page from,
	    String p, int from_key, int to_key) {
	try {
	    URI u = new URI(p);
	    PageID from_page = null;
	    if (from != null) {
		from_page = from.getID();
	    }
	    PageID to = null;
	    PageFactory pf = holder.getPageFactory();
	    // The factory lends out an instance; it is returned straight away because only its id is
	    // needed.
	    Page page = pf.getPage(Integer.parseInt(u.getPath()
		    .substring(LINK_LEN[0])));
	    if (page != null) {
		to = page.getID();
		pf.returnPage(page);
	    }

	    // When the calling page has a parent other than itself, the transition is rebuilt against
	    // that parent. A link to the page itself becomes parent to parent, and any other link
	    // starts from the parent.
	    if (from != null) {
		Page parent = from.getParentPage();
		if (from != parent) {
		    if (from_page == to) {
			// page is switched to the parent so that the repeat-request check below is read from
			// the parent, not from the target.
			page = parent;
			from_page = to = parent.getID();
		    } else {
			from_page = parent.getID();
		    }
		}
	    }
	    if (to != null) {
		// The transaction sequencer is passed only when the page checks repeated requests; the
		// last flag is false for clients judged to be search engines.
		StringBuilder path = new StringBuilder(
			TransactionSequencer.makeURI(page.isCheckRepeatSameRequest() ? holder
				.getTransactionSequencer() : null,
				from_page, to, from_key, to_key,
				!holder.isSearchEngine()));
		String query = u.getQuery();
		if (query != null) {
		    path = path.append("?");
		    path = path.append(query);
		}
		String fragment = u.getFragment();
		if (fragment != null) {
		    path = path.append("#");
		    path = path.append(fragment);
		}
		return path.toString();
	    }
	    return "PageID_Not_Found(" + p + ")";

	} catch (Exception e) {
	    e.printStackTrace();
	    return e.getMessage();
	}
    }

    private static String resolveHost(ServerInformation holder, String path,
	    int def_no) {
	try {
	    int port = Integer.parseInt(path.substring(LINK_LEN[def_no]));
	    StringBuilder buf = new StringBuilder(LINK_PROT[def_no]);
	    buf = buf.append(holder.getServerName());
	    if (port > 0 && port <= 65535) {
		buf = buf.append(":");
		buf = buf.append(port);
	    }
	    buf = buf.append(holder.getContextPath());
	    return buf.toString();
	} catch (Exception e) {
	    e.printStackTrace();
	    return e.getMessage();
	}
    }

    /**
     * Finds the frame a link targets: a and form use their target attribute, frame and iframe use
     * name and then id, and all other tags give null. HistorySet.toInt uses the result to choose
     * the target history key.
     */
    private static String getTarget(Tag tag) {
	if (tag == null) {
	    return null;
	}
	String name = tag.getName();
	String ret = null;
	if ("a".equals(name) || "form".equals(name)) {
	    ret = tag.getAttributeToString("target");
	} else if ("frame".equals(name) || "iframe".equals(name)) {
	    ret = tag.getAttributeToString("name");
	    if (ret == null) {
		ret = tag.getAttributeToString("id");
	    }
	}
	return ret;
    }

    /**
     * Prefers the server information of the page currently running in SandBox. Otherwise it uses
     * the holder of the current request's supervisor or thread, and returns null when neither is
     * registered.
     */
    static PageServerInformation getPageServerInformation() {
	Page page = SandBox.getCurrentPage();
	if (page != null) {
	    PageServerInformation psi = page.getPageServerInformation();
	    if (psi != null) {
		return psi;
	    }
	}
	Supervisor sv = null;
	RequestParameter req = SandBox.getCurrentRequestParameter();
	if (req != null) {
	    sv = req.getSupervisor();
	}
	DataHolder h = getDataHolder(sv);
	if (h == null) {
	    return null;
	}
	return new PageServerInformation(h);
    }

    /**
     * Looks up by supervisor clone first and falls back to the current thread, under the same lock
     * that preset and doMain use for both maps.
     */
    private static DataHolder getDataHolder(Supervisor sv) {
	synchronized (data_map_th) {
	    if (sv != null) {
		DataHolder h = data_map_sv.get(sv);
		if (h != null) {
		    return h;
		}
	    }
	    return data_map_th.get(Thread.currentThread());
	}
    }

    private DataHolder getDataHolder() {
	return getDataHolder(this);
    }

    /**
     * 引数を絶対URL、相対URLへ変換して返却します。URIが他拠点を示す場合は、セッションを含まないURIに変換します。自拠点へのURIが含まれる場合は、セッションを含む形に変換が行われます。
     *
     * @param uri
     *            URI
     * @param enc
     *            文字コード
     * @param tag
     *            呼び出し元のタグ（ページPageID判定に利用）
     * @return URI
     * @throws UnsupportedEncodingException
     *             マルチバイト文字のエンコーディングに失敗
     * @throws LanvoviaException
     *             URLの変換エラー
     */
    public static String makeWithSessionURI(String uri, String enc, Tag tag)
	    throws UnsupportedEncodingException, LanvoviaException {
	boolean xml_f = false;
	Page page = null;
	if (tag != null) {
	    page = tag.getAssignedPage();
	    xml_f = page.isXML();
	}
	// Looks up by thread only. It falls back to the page's own server information; with neither,
	// the URI is only encoded.
	ServerInformation holder = getDataHolder(null);
	if (holder == null && page != null) {
	    holder = page.getPageServerInformation();
	}
	if (holder == null) {
	    return URIValue.encode(uri, enc, xml_f);
	}
	int from_key;
	int to_key;
	// from_key is the history of the page holding the tag, and to_key is chosen from the frame the
	// tag targets. Without a tag, both are 0.
	if (page != null) {
	    from_key = page.getHistoryKey();
	    to_key = holder.getHistorySet().toInt(getTarget(tag), from_key);
	} else {
	    to_key = from_key = 0;
	}

	// Each "/"-separated segment is tested against the three markers. When none matches, def_no
	// ends at LINK_DEF.length, the switch does nothing and the segment is left unchanged. flag
	// records whether any segment matched.
	String[] part = uri.split("/");
	boolean flag = false;
	String head = null;
	boolean alias_f = false;
	for (int i = 0; i < part.length; i++) {
	    int def_no = 0;
	    for (; def_no < TransactionSequencer.LINK_DEF.length; def_no++) {
		if (part[i].length() >= LINK_LEN[def_no]
			&& TransactionSequencer.LINK_DEF[def_no].equals(part[i]
				.substring(0, LINK_LEN[def_no]))) {
		    flag = true;
		    break;
		}
	    }
	    switch (def_no) {
	    case 0:
		part[i] = Supervisor.resolvePage(holder, page, part[i],
			from_key, to_key);
		break;
	    case 1:
	    case 2:
		// A host segment is emptied and its expansion kept in head, which is put in front of the
		// finished URI. When several host segments occur, only the last one is kept.
		head = Supervisor.resolveHost(holder, part[i], def_no);
		part[i] = "";
		break;
	    }
	}
	if (flag) {
	    // A "/" is added only after a non-empty prefix. So for "H/P", where H is a host marker,
	    // part is ["", "<resolved P>"], which joins to "<resolved P>", and head + "/" is added
	    // later.
	    StringBuilder buf = new StringBuilder(part[0]);
	    for (int i = 1; i < part.length; i++) {
		if (buf.length() > 0) {
		    buf = buf.append("/");
		}
		buf = buf.append(part[i]);
	    }
	    uri = buf.toString();
	    uri = URIValue.encode(uri, enc, xml_f);
	    // Only a live request's DataHolder can add the session to the URL; a PageServerInformation
	    // fallback leaves it without one.
	    if (holder instanceof DataHolder) {
		uri = ((DataHolder) holder).encodeURL(uri, page);
	    }
	} else {
	    // With no markers, an alias path whose to_key is nonzero gets a prefix before its last
	    // segment: SELENE[5], the key in base 36 (40 becomes "14"), and SELENE[6], separated by
	    // dots. dev is empty only when the URI consists of slashes alone.
	    alias_f = holder.getPageFactory().isAlias(uri);
	    if (alias_f && to_key != 0) {
		String[] dev = uri.split("/");
		StringBuilder buf = new StringBuilder(
			TransactionSequencer.SELENE[5]);
		buf = buf.append(".");
		buf = buf.append(Integer.toString(to_key, 36));
		buf = buf.append(".");
		buf = buf.append(TransactionSequencer.SELENE[6]);
		buf = buf.append(".");
		if (dev.length == 0) {
		    buf = buf.append(uri);
		    uri = buf.toString();
		} else {
		    StringBuilder p = new StringBuilder();
		    for (int i = 0; i < dev.length - 1; i++) {
			p = p.append(dev[i]);
			p = p.append("/");
		    }
		    p = p.append(buf);
		    p = p.append(dev[dev.length - 1]);
		    uri = p.toString();
		}
	    }
	    uri = URIValue.encode(uri, enc, xml_f);
	    // A plain URI that is not an alias gets the session only when it points at this host.
	    if (!alias_f
		    && isMyHost(uri)
		    && holder instanceof DataHolder) {
		uri = ((DataHolder) holder).encodeURL(uri, page);
	    }
	}
	if (head != null) {
	    StringBuilder buf = new StringBuilder(head);
	    buf = buf.append("/");
	    buf = buf.append(uri);
	    uri = buf.toString();
	}
	return uri;
    }

    /**
     * Rules: null, blank and fragment-only URIs give false, and relative URIs give true. Schemes
     * other than http and https give false, and a missing host gives true. Otherwise the host must
     * equal the server name exactly, with the port ignored. A URI that cannot be parsed gives
     * false.
     */
    private static boolean isMyHost(DataHolder holder, String uri) {
	if (uri == null) {
	    return false;
	}
	uri = uri.trim();
	if (uri.isEmpty()) {
	    return false;
	}
	if (uri.charAt(0) == '#') {
	    return false;
	}
	try {
	    URI test = new URI(URIValue.encode(uri, "utf-8"));
	    if (!test.isAbsolute()) {
		return true;
	    }
	    String sch = test.getScheme();
	    if (sch != null && !"https".equals(sch) && !"http".equals(sch)) {
		return false;
	    }
	    String host = test.getHost();
	    if (host == null) {
		return true;
	    }
	    if (holder == null) {
		return false;
	    }
	    if (!host.equals(holder.getServerName())) {
		return false;
	    }
	    return true;
	} catch (Exception e) {
	}
	return false;
    }

    /**
     * Uses the holder registered for the current thread.
     */
    static boolean isMyHost(String uri) {
	DataHolder holder = getDataHolder(null);
	return isMyHost(holder, uri);
    }

    /**
     * URIが自拠点を示す場合に{@code true}。
     *
     * @param uri
     *            URI
     * @return 自拠点を示す場合に{@code true}
     */
    public boolean isMyHostURI(String uri) {
	// Uses the holder of this clone first, then the holder of the current thread.
	DataHolder holder = getDataHolder();
	return isMyHost(holder, uri);
    }

    /**
     * Gives null outside a request, when no holder is registered.
     */
    static SessionData getSessionData(Supervisor sv) {
	DataHolder holder = getDataHolder(sv);
	if (holder == null) {
	    return null;
	}
	return holder.data;
    }

    /**
     * {@link PageFactory}を返却します。
     *
     * @return ページ設定ツリーのファクトリー
     */
    public abstract PageFactory getPageFactory();

    /**
     * ライブラリ内でスローされた例外処理を実装するメソッド。
     *
     * @param e
     *            スローされた例外
     */
    public abstract void onError(Throwable e);

    private Forward onErrorDebug(Throwable e, HttpServletRequest req,
	    HttpServletResponse res) {
	// Reports with status 500 when no other status applies.
	return onErrorDebug(e, req, res, 500);
    }

    private Forward onErrorDebug(Throwable e, HttpServletRequest req,
	    HttpServletResponse res, int status) {
	Forward fw = new Forward(status);
	// A dropped history is handled as SESSION_ERROR and the forward from onIllegalRequest is
	// returned without Action being called on it. 403 is used if the handler throws.
	if (e instanceof Child.HistoryDroped) {
	    fw = new Forward(403);
	    try {
		fw = onIllegalRequest(IllegalRequest.SESSION_ERROR, null, null,
			null);
	    } catch (Exception ee) {
		Option.debug(ee);
		onError(ee);
	    }
	    return fw;
	}
	Option.debug(e);

	Option.trace(e.toString());
	// Socket exceptions are only traced and never reach onError.
	if (e instanceof SocketException) {

	} else {
	    onError(e);
	}
	// The error forward is sent before the session is touched.
	try {
	    fw.Action(this, res);
	} catch (Throwable e2) {
	    e2.printStackTrace();
	    onError(e2);
	}
	// The session is invalidated after every error except socket errors and status 413.
	if (e instanceof SocketException || status == 413) {

	} else {
	    HttpSession session = req.getSession(false);
	    clear_session(session);
	}
	return fw;
    }

    /**
     * Always traces with a stack, even when there is no session to invalidate.
     */
    private static void clear_session(HttpSession s) {
	if (s != null) {
	    s.invalidate();
	}
	Option.traceWithStack("session cleared");
    }

    /**
     * 不当なアクセスが発生した場合にコールされます。
     *
     * @param reason
     *            エラーの種類を判断
     * @param req
     *            リクエストの情報
     * @param from
     *            遷移元の{@link Page}
     * @param to
     *            遷移先の{@link Page}
     * @return 遷移
     */
    public abstract Forward onIllegalRequest(IllegalRequest reason,
	    RequestParameter req, Page from, Page to);

    private void doAction(HttpServletRequest request, HttpServletResponse res) {
	boolean session_error = false;

	HttpSession session = null;
	SessionData data = null;
	// The holder was registered by preset for this clone. Without session data, the request ends
	// with 500.
	DataHolder holder = getDataHolder();
	if (holder != null) {
	    data = holder.data;
	}
	RequestParameter req = null;
	try {
	    if (data == null) {
		System.out.println("SessionData null");
		ErrorStatus.send(res, 500);
		return;
	    }
	    boolean session_f = false;
	    req = holder.request;
	    session = req.getSession();
	    String uri = req.getURI().toString();
	    PageFactory fact = getPageFactory();
	    PathData path_data = new PathData();
	    Forward fw = null;
	    Page last_page = null;
	    Page next_page = null;
	    // An alias path yields AliasData directly. Any other path is parsed against the session's
	    // sequencer and history, and an unparsable path gives null, which leads to 403 below.
	    final AliasData alias = fact.getPage(uri);
	    if (alias == null) {
		path_data = TransactionSequencer.parsePath(data.seq, uri,
			fact, data.hist);
		// Paths that need a session reject search engines with 403 and clear the session. When
		// preset found no usable session, SESSION_ERROR goes to onIllegalRequest, and the
		// forward's page then becomes the target, reached from the null page. A forward with no
		// page is executed directly.
		if (TransactionSequencer.isMustSession(uri)) {
		    if (holder.isSearchEngine()) {
			new Forward(403).Action(this, res);
			clear_session(session);
			return;
		    }
		    session_error = holder.session_null;
		    if (session_error) {
			if (path_data != null) {
			    Option.trace("%s(%s->%s)",
				    IllegalRequest.SESSION_ERROR,
				    path_data.from.getID(), path_data.to.getID());
			    fw = onIllegalRequest(IllegalRequest.SESSION_ERROR,
				    req, path_data.from, path_data.to);
			} else {
			    Option.trace("%s", IllegalRequest.SESSION_ERROR);
			    fw = onIllegalRequest(IllegalRequest.SESSION_ERROR,
				    req, null, null);
			}
			if (fw != null) {
			    if (path_data == null) {
				path_data = new PathData();
			    }
			    session_f = fw.session_clear_f;
			    path_data.from = last_page = fact.getNullPage();
			    path_data.to = next_page = fw.getPage(fact, null);
			    if (next_page == null) {
				fw.Action(this, res);
				if (session_f) {
				    clear_session(session);
				}
				return;
			    }
			}
		    }
		}
	    } else {
		// A Service alias is both source and target; any other alias starts from null4alias.
		path_data.to_histry = alias.to_histry;
		if (alias.page instanceof Service) {
		    path_data.from = alias.page;
		    path_data.to = alias.page;
		} else {
		    path_data.from = null4alias;
		    path_data.to = alias.page;
		}
	    }
	    if (path_data == null) {
		fw = new Forward(403);
		fw.Action(this, res);
		return;
	    }
	    // A redirect from path parsing is turned into a forward by SessionData.write. The request
	    // ends here even when no forward results.
	    if (path_data.redirect != null) {
		final Forward rd = holder.data.write(this, path_data.redirect,
			holder);
		if (rd != null) {
		    fw = rd;
		    fw.Action(this, res);
		}
		return;
	    }

	    last_page = path_data.from;
	    next_page = path_data.to;

	    // Both keys carry a call key naming a page instance in the source history; the
	    // lanvovia_a_ajax key takes precedence over lanvovia_form_ajax.
	    RequestItem ukey = req.getItem("lanvovia_page_ukey");

	    RequestItem ajax = req.getItem(Supervisor.A_AJAX_KEY);
	    if (ajax == null) {
		ajax = req.getItem("lanvovia_form_ajax");
	    }

	    if (!(last_page instanceof Service)) {
		// Ajax or PRGのチェック
		if (ajax != null || ukey != null) {
		    String call_key = ajax != null ? ajax.getValue(0) : ukey
			    .getValue(0);
		    Option.trace("call_key=%s", call_key);
		    Page sub = null;

		    // Without a source history key, history 0 is used. unlock is called once the browsing
		    // page has been read.
		    History history = data.hist
			    .get(path_data.from_histry != null ? path_data.from_histry
				    : 0);
		    if (history != null) {
			sub = history.getBrowsingPage(call_key);
			history.unlock();
		    }
		    // The found instance replaces the factory copy, which goes back to the factory. An
		    // unknown call key other than "-1" is a possible PRG resubmission, and an unknown "-1"
		    // is treated as a request without Ajax.
		    if (sub != null) {
			fact.returnPage(last_page);
			last_page = sub;
		    } else if (!"-1".equals(call_key)) {
			// 正規フォーム送信でPRGのチェック
			fw = data.redirect(req.getURI(), ajax != null);
			if (fw != null) {
			    fw.Action(this, res);
			    return;
			}
			Option.trace("%s(%s->%s)",
				IllegalRequest.DISAPPROVAL_REQUEST,
				last_page.getID(), next_page.getID());
			fw = onIllegalRequest(IllegalRequest.DISAPPROVAL_REQUEST,
				req, last_page, next_page);
			if (fw == null) {
			    fw = new Forward(403);
			    fw.Action(this, res);
			    return;
			}
			session_f = fw.session_clear_f;
			last_page = fact.getNullPage();
			next_page = fw.getPage(fact, null);
			if (next_page == null) {
			    fw.Action(this, res);
			    if (session_f) {
				clear_session(session);
			    }
			    return;
			}
		    } else {
			ajax = null;
		    }
		}
	    }
	    // Holds every history copy of the source page id, so that reflect can pick the copy
	    // matching the request.
	    Page[] history_pages = new Page[0];
	    // Ajaxでない場合のみ履歴から遷移元ページを引き当てる
	    if (ajax == null
		    && last_page != null) {
		// Only pages that allow history entries are looked up. Finding none raises
		// NOT_FOUND_HISTORY, and a non-Ajax request without a source starts from the null page.
		if (last_page.isAllowHistoryAdd()) {
		    // キャッシュがあれば表示データを見つける
		    Page sub = null;

		    History history = data.hist
			    .get(path_data.from_histry != null ? path_data.from_histry
				    : 0);
		    if (history != null) {
			history_pages = history.getAllPage(last_page.getID());
			sub = history.getPage(last_page.getID());
		    }
		    if (sub != null) {
			// A page found by its unique key is in the history already: only a factory copy goes back.
			if (!Arrays.asList(history_pages).contains(last_page)) {
			    fact.returnPage(last_page);
			}
			last_page = sub;
		    } else {
			Option.trace("%s(%s->%s)",
				IllegalRequest.NOT_FOUND_HISTORY,
				last_page.getID(), next_page.getID());
			fw = onIllegalRequest(
				IllegalRequest.NOT_FOUND_HISTORY, req,
				last_page, next_page);
			if (fw != null) {
			    session_f = fw.session_clear_f;
			    last_page = fact.getNullPage();
			    next_page = fw.getPage(fact, null);
			    if (next_page == null) {
				fw.Action(this, res);
				if (session_f) {
				    clear_session(session);
				}
				return;
			    }
			}
		    }
		}
	    } else if (ajax == null) {
		last_page = fact.getNullPage();
	    }

	    // Both a missing target and a Null target end with 403 and a cleared session.
	    if (next_page == null) {
		fw = new Forward(403);
		fw.Action(this, res);
		clear_session(session);
		return;
	    }
	    if (next_page instanceof Null) {
		System.out.println("next page is null");
		fw = new Forward(403);
		fw.Action(this, res);
		clear_session(session);
		return;
	    }

	    // The path parser marks a request already seen; the handler's forward page then replaces
	    // the target.
	    if (path_data.called) {
		// 二重呼び出しエラー
		Option.trace("%s(%s->%s)",
			IllegalRequest.REPEAT_SAME_REQUEST, last_page.getID(),
			next_page.getID());
		fw = onIllegalRequest(IllegalRequest.REPEAT_SAME_REQUEST, req,
			last_page, next_page);
		if (fw != null) {
		    session_f = fw.session_clear_f;
		    last_page = fact.getNullPage();
		    next_page = fw.getPage(fact, null);
		    if (next_page == null) {
			fw.Action(this, res);
			if (session_f) {
			    clear_session(session);
			}
			return;
		    }
		}
	    }

	    boolean service_f = false;
	    Page dummy_last = null;
	    // When a handler has already supplied a forward with a page, input is skipped and that
	    // page is rendered.
	    if (fw == null) {
		int from_key = 0;
		int to_key = 0;
		if (path_data.from_histry != null) {
		    from_key = path_data.from_histry;
		}
		if (path_data.to_histry != null) {
		    to_key = path_data.to_histry;
		}

		Page do_page = null;
		// The first history copy that accepts the request wins, and the source page itself is
		// tried last. For example, if only the second of two copies reflects, the second becomes
		// the source.
		for (int i = 0; i < history_pages.length; i++) {
		    do_page = history_pages[i].reflect(req);
		    if (do_page != null) {
			break;
		    }
		}
		if (do_page == null) {
		    do_page = last_page.reflect(req);
		}
		// When no page accepts the request's items and the source is a real page, the request
		// counts as DISAPPROVAL_REQUEST.
		if (do_page == null && !(last_page instanceof NullPage)
			&& req.getItemCount() > 0) {
		    Option.trace("%s(%s->%s)",
			    IllegalRequest.DISAPPROVAL_REQUEST,
			    last_page.getID(), next_page.getID());
		    fw = onIllegalRequest(IllegalRequest.DISAPPROVAL_REQUEST,
			    req, last_page, next_page);
		    if (fw != null) {
			session_f = fw.session_clear_f;
			last_page = fact.getNullPage();
			next_page = fw.getPage(fact, null);
			if (next_page == null) {
			    fw.Action(this, res);
			    if (session_f) {
				clear_session(session);
			    }
			    return;
			}
		    }
		} else if (do_page != null && do_page != last_page) {
		    last_page = do_page;
		}
		if (last_page.getID() != null) {
		    Option.trace(String.format("reflect -> %s(%s)", last_page
			    .getID().toString(), last_page.getUniqueKey()));
		}
		last_page.setRequestParameter(req);

		if (last_page instanceof Service) {
		    fw = null;
		} else if (next_page != null) {
		    // Different history keys give a plain forward to the target id. The same parent id
		    // gives a Feedback to the source, and a closure test gives a Closure; anything else
		    // gives a factory forward. next_page goes back to the factory once its id is in the
		    // forward.
		    if (from_key != to_key) {
			fw = new Forward(next_page.getID(), true,
				false);
		    } else {
			if (last_page.getParentPage().getID() == next_page
				.getParentPage().getID()) {
			    fw = new Feedback(last_page);
			} else if (Closure.isClosure(last_page, next_page, req)) {
			    fw = new Closure(last_page);
			} else {
			    fw = new Forward(fact, next_page.getID(), true,
				    false);
			}
		    }
		    fact.returnPage(next_page);
		}
		// A Service runs its input first with a null forward. Its result page becomes the source,
		// and sv.last is kept for form Ajax replies. If it yields no page, the forward is sent and
		// the session cleared.
		if (last_page instanceof Service) {
		    Service sv = (Service) last_page;
		    service_f = true;
		    fw = SandBox.input(getPageFactory(), last_page, req, fw);
		    last_page = sv.page;
		    if (last_page == null) {
			fw.Action(this, res);
			clear_session(session);
			return;
		    }
		    dummy_last = sv.last;
		}

		Option.trace("%s input(%s) call", last_page.getID(), fw);

		if (ajax != null) {
		    req.markAjaxCalled();
		}
		// weak_f is set before input, which returns the forward to use from then on.
		fw.weak_f = true;
		fw = SandBox.input(getPageFactory(), last_page, req, fw);
		// The session is read again so that later clears and Ajax storage use the session current
		// after input.
		session = req.getSession();
		Option.trace("%s input return %s", last_page.getID(), fw);

		// The source page is reset so that a later request has to reflect into it again.
		last_page.setInitialized(false);
		last_page.setRequestParameter(null);

		session_f = fw.session_clear_f;

		if (fw.getPageID() == Closure.CLOSE) {
		    // クロージャーが返ってきたらFeedbackで戻す
		    Forward old = fw;
		    fw = new Feedback(last_page);
		    Option.trace("%s to %s", old, fw);
		}
		// A leaving forward from a non-Ajax page, or any forward with a status, ends the request
		// here and clears the session when asked.
		if (!last_page.isAjax() && fw.isLeave()) {
		    fw.Action(this, res);
		    if (session_f) {
			clear_session(session);
		    }
		    return;
		}
		if (fw.getStatus() != 0) {
		    fw.Action(this, res);
		    if (session_f) {
			clear_session(session);
		    }
		    return;
		}
	    }

	    int out_hist_key = 0;
	    if (path_data.to_histry != null) {
		out_hist_key = path_data.to_histry;
	    }

	    Option.trace("%s(last_page)/ %s (last->parent)/%s (last_page popup)",
		    last_page.getID(), last_page.getParentPage().getID(),
		    last_page.getPopupType());
	    Option.trace("%s && %s", ajax != null,
		    last_page.getParentPage().isAjax());

	    // Output runs in Ajax mode only when the request carries lanvovia_a_ajax or
	    // lanvovia_form_ajax and the source's parent page is an Ajax page.
	    OutputHolder oh = new OutputHolder(fact, ajax != null
		    && last_page.getParentPage().isAjax(), out_hist_key,
		    last_page, fw, req, data);
	    oh.call(getPageFactory());

	    if (oh.getPage() != null) {
		// 出力中に返されたフォワードを処理する
		for (Page p : oh.getPage()) {
		    if (p instanceof ForwardPage) {
			fw = ((ForwardPage) p).fw;
			if (!last_page.isAjax() && fw.isLeave()) {
			    fw.Action(this, res);
			    if (session_f) {
				clear_session(session);
			    }
			    return;
			}
			if (fw.getStatus() != 0) {
			    fw.Action(this, res);
			    if (session_f) {
				clear_session(session);
			    }
			    return;
			}
			oh = new OutputHolder(fact, true, out_hist_key,
				last_page, fw, req, data);
			oh.call(getPageFactory());
			break;
		    }
		}
	    }

	    String key = last_page.getUniqueKey();
	    // The key is read again because ajax may have been cleared above. A JSON reply is sent
	    // only when the call key equals the source page's unique key or the session was just
	    // reset. The postback replaces whatever the session held under that key.
	    ajax = req.getItem(Supervisor.A_AJAX_KEY);
	    if (ajax != null) {
		String call_key = ajax.getValue(0);
		if (key.equals(call_key) || session_error) {
		    // Ajaxの処理結果をJSONで返す
		    Ajax.remove(session, call_key);
		    Ajax.add(session, call_key, oh.getPostBack());
		    Page ajax_page = getPageFactory().getPage(PAGE_ID_JSON);
		    ajax_page.output(null, req);
		    // The same page is passed twice, so that it is both the page for history and headers
		    // and the page whose content is written.
		    write(new Page[] { ajax_page, ajax_page }, session_f, fw,
			    holder);
		    Option.trace("JSON postback %s", call_key);
		    return;
		}
	    }
	    ajax = req.getItem("lanvovia_form_ajax");
	    if (ajax != null) {
		// フォームからのAjax呼び出し
		String call_key = ajax.getValue(0);
		// For a Service, the call key becomes the key, so the match below always holds, and the
		// reply is rendered against the page the service kept.
		if (service_f) {
		    key = call_key;
		    last_page = dummy_last;
		}
		if (key.equals(call_key) || session_error) {
		    Ajax.remove(session, key);
		    Ajax.add(session, key, oh.getPostBack());
		    Page ajax_page = getPageFactory().getPage(PAGE_ID_FORM_JSON);
		    ajax_page.output(last_page, req);
		    write(new Page[] { ajax_page, ajax_page }, session_f, fw,
			    holder);
		    Option.trace("FORM(NO PRG) postback %s", call_key);
		    return;
		}
	    }
	    Page[] out_ret = oh.getPage();
	    // Without output, only a leaving forward can still be sent; anything else gives 500.
	    if (out_ret == null) {
		if (fw.isLeave()) {
		    fw.Action(this, res);
		    if (session_f) {
			clear_session(session);
		    }
		    return;
		} else {
		    System.out.println("output_call false");
		    fw = new Forward(500);
		    fw.Action(this, res);
		    return;
		}
	    }
	    Option.trace("no ajax result %s/%s", out_ret[1].getID(),
		    out_ret[1].getUniqueKey());
	    write(out_ret, session_f, fw, holder);
	} catch (Throwable e) {
	    onErrorDebug(e, request, res);
	}
    }

    /**
     * リクエストの最大処理数を返します。データの総量ではなく、リクエストの数です。
     *
     * @return リクエストの最大数
     */
    public abstract int getRequestMaxCount();

    /**
     * ポストバック処理をPOST-REDIRECT-GETに準拠して行う場合に{@code true}です。
     *
     * @return PRG準拠の場合に{@code true}
     */
    public abstract boolean isPRG();

    /**
     * セッションがない場合は新規生成します。すでにある場合は、セッション情報を引き継いでsessionIDのみ再設定されます。
     *
     * @param old
     *            使用するセッション({@code HttpSession#getSession(false)})
     * @return 新しいセッション
     */
    HttpSession makeNewSession(HttpSession old) {
	// Outside a request, the old session is returned as it is. planed_clear is set only while the
	// old session is invalidated. The same SessionData and history set then move to a new session
	// id.
	DataHolder holder = getDataHolder();
	if (holder == null) {
	    return old;
	}
	if (old != null) {
	    if (holder.data != null) {
		holder.data.planed_clear = true;
	    }
	    clear_session(old);
	    if (holder.data != null) {
		holder.data.planed_clear = false;
	    }
	}
	HttpSession session = holder.getRequest().getSession(true);
	holder.getHistorySet().replaceSession(session.getId());
	session.setAttribute(SESSION_DATA, holder.data);
	return session;
    }

    void write(Page[] out_ret, boolean session_f, Forward fw,
	    DataHolder holder) throws Exception {
	// Errors in writing are traced and swallowed. They are rethrown only when a getInputStream
	// frame from a class whose name starts with this subclass's package is on the stack. For
	// example, a subclass p.Gate has prefix "p.", so p.X.getInputStream, or one in a subpackage of
	// p, triggers the rethrow.
	try {
	    writeWork(out_ret, session_f, fw, holder);
	} catch (Exception e) {
	    final String[] name = this.getClass().getName().split("\\.");
	    StringBuilder buf = new StringBuilder();
	    int cnt = name.length - 1;
	    for (int i = 0; i < cnt; i++) {
		buf = buf.append(name[i]);
		buf = buf.append(".");
	    }
	    final String p_name = buf.toString();
	    StackTraceElement[] st = e.getStackTrace();
	    boolean flag = false;
	    for (int i = 0; i < st.length; i++) {
		if (st[i].getMethodName().equals("getInputStream")
			&& st[i].getClassName().indexOf(p_name) == 0) {
		    flag = true;
		    break;
		}
	    }
	    if (flag) {
		throw e;
	    }
	    Option.debug(e);
	    Option.trace("write error %s", e.toString());
	}
    }

    private void writeWork(Page[] out_ret, boolean session_f,
	    Forward fw, DataHolder holder) throws Exception {
	// out_ret[0] supplies headers, charset and the history entry, while out_ret[1] supplies the
	// body.
	SessionData data = holder.data;
	HttpServletResponse res = holder.response;
	out_ret[1].setResponse(res);
	Page next_page = out_ret[0];

	RequestParameter param = holder.request;
	HttpSession session = param.getSession();
	try {
	    // If the session can no longer store the data, it is treated as absent and a new one is
	    // created below, unless it is to be cleared.
	    session.setAttribute(SESSION_DATA, data);
	    // どのパターンでも必ずセッションに保存する
	} catch (Exception e) {
	    // セッション無効エラーの場合
	    session = null;
	}
	if (session_f) {
	    clear_session(session);
	    session = null;
	} else if (session == null) {
	    session = holder.getRequest().getSession(true);
	    session.setAttribute(SESSION_DATA, data);
	}
	// A POST that keeps its session and is not a download is answered with a redirect from
	// SessionData rather than with a body.
	if (isPRG()
		&& !(out_ret[1] instanceof Downloadable)
		&& session_f == false
		&& param.getMethod() == RequestParameter.Method.POST) {
	    data.redirect(out_ret, fw, param).Action(this, res);
	} else {
	    String mime = out_ret[1].getContentType();
	    if (mime == null) {
		StringBuilder buf = null;
		// XML pages get the XHTML type only for the three listed mobile carriers; any other client
		// gets text/html. The charset comes from the parent page.
		if (next_page.isXML()) {
		    RequestParameter.Mobile mob = param.judgeMobile();
		    switch (mob) {
		    case DOCOMO:
		    case AU:
		    case J_PHONE:
			buf = new StringBuilder(XHTML);
			break;
		    }
		}
		if (buf == null) {
		    buf = new StringBuilder("text/html");
		}
		buf = buf.append("; charset=");
		mime = buf.append(next_page.getParentPage().getCharset()).toString();
	    }
	    res.setContentType(mime);

	    HTTPDate date = next_page.getLastModified();
	    String[] mod = param.getHeader("If-Modified-Since");
	    if (mod != null && date != null) {
		try {
		    // A page modified no later than If-Modified-Since gets 304 with no body, but is still
		    // recorded in the history.
		    if (date.compareTo(new HTTPDate(mod[0])) <= 0) {
			res.setStatus(304);
			res.setContentType(mime);
			data.hist.forceNewNo(next_page.getHistoryKey());
			data.hist.get(next_page.getHistoryKey()).add(next_page);
			return;
		    }
		} catch (ParseException pe) {
		}
	    }
	    // A page with a modification date is cacheable publicly; otherwise a no-cache page gets
	    // headers forbidding caching.
	    if (date != null) {
		res.addHeader("Last-Modified", date.toString());
		res.addHeader("Cache-Control", "public");
	    } else if (next_page.isNoCache()) {
		res.addHeader("Pragma", "no-cache");
		res.addHeader("Cache-Control",
			"no-cache, no-store, must-revalidate");
	    }

	    if (fw != null && fw.out_cookie != null) {
		int ck_cnt = fw.out_cookie.size();
		for (int i = 0; i < ck_cnt; i++) {
		    res.addCookie(fw.out_cookie.get(i));
		}
	    }
	    // Either path writes, then registers next_page in history, so that later requests from it
	    // resolve. As for the 304 above, a history that is gone is made anew.
	    if (!gzip(param, holder.getRequest(), res, out_ret[1], data, mime)) {
		if (out_ret[1] instanceof Downloadable) {
		    CacheBin cb = new CacheBin(mime, false);
		    cb.write((Downloadable) out_ret[1], param, data, res);
		} else {
		    CacheWriter w = new CacheWriter(out_ret[1], mime, param, data);
		    // The history lock is held only while the page writes into the buffer, and the finally
		    // block releases it even when writing fails.
		    History h = data.hist.get(out_ret[1].getHistoryKey());
		    try {
			if (h != null) {
			    h.lock();
			}
			out_ret[1].write(w);
		    } finally {
			if (h != null) {
			    h.unlock();
			}
		    }
		    w.writeTo(res);
		}
	    }
	    data.hist.forceNewNo(next_page.getHistoryKey());
	    data.hist.get(next_page.getHistoryKey()).add(next_page);
	}
    }

    private boolean gzip(RequestParameter param, HttpServletRequest req,
	    HttpServletResponse res, Page page, SessionData data, String mime)
	    throws Exception {
	// gzip is used only when the page allows it, the protocol is not HTTP/1.0 and Accept-Encoding
	// lists gzip with quality above 0. A missing quality counts as 1.0, so "gzip;q=0" falls back
	// to plain output while "gzip;q=0.5" uses gzip.
	if (!page.isGZIP()) {
	    return false;
	}
	String[] pcol = req.getProtocol().split("\\/");
	if (pcol[pcol.length - 1].equals("1.0")) {
	    return false;
	}
	final RequestParameter.HeaderQuality[] encode = param
		.getHeaderWithQuality("Accept-Encoding");
	boolean gzip_f = false;
	if (encode != null) {
	    for (int i = 0; i < encode.length; i++) {
		if ("gzip".equalsIgnoreCase(encode[i].getValue())) {
		    Float f = encode[i].getQuality();
		    float q = f == null ? 1.0f : f;
		    if (q > 0) {
			gzip_f = true;
			break;
		    }
		}
	    }
	}
	if (!gzip_f) {
	    return false;
	}
	// The header has to be set before any body bytes are written.
	res.addHeader("Content-Encoding", "gzip");

	if (page instanceof Downloadable) {
	    CacheBin cb = new CacheBin(mime, true);
	    cb.write((Downloadable) page, param, data, res);
	} else {
	    CacheWriter w = new CacheWriter(page, mime, param, data);
	    History h = data.hist.get(page.getHistoryKey());
	    try {
		if (h != null) {
		    h.lock();
		}
		page.write(w);
	    } finally {
		if (h != null) {
		    h.unlock();
		}
	    }
	    // The buffered page is encoded with the parent page's charset. finish writes the gzip
	    // trailer without closing the response stream.
	    GZIPOutputStream gz_out = new GZIPOutputStream(res.getOutputStream());
	    w.writeTo(res, new PrintWriter(new OutputStreamWriter(gz_out, page
		    .getParentPage().getCharset())));
	    gz_out.finish();
	}
	return true;
    }

    /**
     * Every value is copied in order, so a name sent twice becomes two items.
     */
    RequestParameter normalReq(HttpServletRequest req) {
	RequestParameter ret = new RequestParameter();
	Enumeration<String> e = req.getParameterNames();
	while (e.hasMoreElements()) {
	    String key = e.nextElement();
	    String[] val = req.getParameterValues(key);
	    for (int i = 0; i < val.length; i++) {
		Option.trace("%s=%s", key, val[i]);
		ret.addItem(key, val[i]);
	    }
	}
	return ret;
    }

    RequestParameter parseRequest(HttpServletRequest request,
	    PathData p) throws Exception {
	RequestParameter req = null;
	String head = request.getHeader("Content-Type");
	if (head != null) {
	    head = head.split(";")[0];
	    // A multipart body raises an exception, which preset maps to status 422.
	    if ("multipart/form-data".equals(head)) {
		throw new Exception(
			"Gate class must extend UploadableSupervisor!");
	    }
	}
	req = normalReq(request);
	return req;
    }

    private Forward preset(RequestParameter.Method m,
	    HttpServletRequest request, HttpServletResponse res)
	    throws UnsupportedEncodingException, IOException, LanvoviaException {

	// The order is: low memory gives 503, the factory flag gives 418, and only then is session
	// state touched.
	if (!SandBox.isSafeFreeMemory()) {
	    return new Forward(503);
	}
	PageFactory fact = getPageFactory();
	if(fact.teapot_f){
	    return new Forward(418);
	}

	DataHolder holder = new DataHolder(this, request);
	HttpSession session = request.getSession(false);
	SessionData data = null;
	// No session, a session without data, or data that does not match this request (the old
	// session is then invalidated) all give fresh SessionData and mark session_null, which
	// doAction reports as SESSION_ERROR.
	if (session == null) {
	    data = new SessionData(request);
	    holder.session_null = true;
	} else {
	    data = (SessionData) session.getAttribute(SESSION_DATA);
	    holder.session_null = false;
	    if (data == null) {
		data = new SessionData(request);
		session.setAttribute(SESSION_DATA, data);
		holder.session_null = true;
	    } else if (!data.isSame(request)) {
		clear_session(session);
		session = null;
		data = new SessionData(request);
		holder.session_null = true;
	    }
	}
	holder.response = res;
	holder.data = data;

	PathData p = TransactionSequencer.parsePath(null, request.getRequestURI(),
		fact, null);
	// The charset of the source page's parent is set before parsing, because the servlet request
	// applies an encoding only before parameters are read.
	if (p != null && p.from != null) {
	    request.setCharacterEncoding(p.from.getParentPage().getCharset());
	}
	RequestParameter req = null;
	try {
	    req = parseRequest(request, p);
	} catch (ExceptionTooLong tl) {
	    return onErrorDebug(tl.getCause(), request, res, 413);
	} catch (Exception e) {
	    return onErrorDebug(e, request, res, 422);
	}
	req.setParam(m, request, this);

	String[] header = req.getHeaderNames();
	ArrayList<String> log = new ArrayList<String>();
	StringBuilder buf = new StringBuilder("client access\n");
	buf = buf.append(req.getMethod().toString());
	buf = buf.append(" ");
	buf = buf.append(req.getURI());
	buf = buf.append("\n");
	log.add(buf.toString());
	for (int i = 0; i < header.length; i++) {
	    String[] val = req.getHeader(header[i]);
	    for (int j = 0; j < val.length; j++) {
		buf = new StringBuilder(header[i]);
		buf = buf.append(" : ");
		// セッションIDや認証情報はトレースに残さない
		buf = buf.append("Cookie".equalsIgnoreCase(header[i])
			|| "Authorization".equalsIgnoreCase(header[i]) ? "***"
			: val[j]);
		buf = buf.append("\n");
		log.add(buf.toString());
	    }
	}
	Option.appendTrace(log.toArray(new String[0]));
	holder.setSearchEngine(req.judgeSearchEngine() != RequestParameter.SearchEngine.NO_SEARCHENGINE);
	holder.request = req;
	int cnt = getRequestMaxCount();
	synchronized (data_map_th) {
	    // A positive limit counts requests in progress: with a limit of 10 and 10 registered, the
	    // next one gets 503. A value of 0 or less means no limit.
	    if (cnt > 0 && cnt <= data_map_th.size()) {
		return new Forward(503);
	    }
	    data_map_th.put(Thread.currentThread(), holder);
	    data_map_sv.put(this, holder);
	}
	return null;
    }

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse res) {
	try {
	    // Each request runs on a shallow clone, so the clone is its own key in data_map_sv. If
	    // cloning fails, nothing is sent.
	    Supervisor sv = (Supervisor) clone();
	    sv.doMain(RequestParameter.Method.GET, req, res);
	} catch (CloneNotSupportedException ce) {
	}
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse res) {
	try {
	    Supervisor sv = (Supervisor) clone();
	    sv.doMain(RequestParameter.Method.POST, req, res);
	} catch (CloneNotSupportedException ce) {
	}
    }

    /**
     * MIME type for XML pages served to the mobile carriers listed in writeWork.
     */
    private static final String XHTML = "application/xhtml+xml";

    private void doMain(RequestParameter.Method m, HttpServletRequest req,
	    HttpServletResponse res) {
	try {
	    // A forward from preset, such as 503, 418, 413 or 422, is sent instead of running
	    // doAction.
	    Forward fw = preset(m, req, res);
	    if (fw == null) {
		doAction(req, res);
	    } else {
		fw.Action(this, res);
	    }
	} catch (Throwable e) {
	    onErrorDebug(e, req, res);
	} finally {
	    // Runs even after an error or an early return, so neither map keeps entries for finished
	    // requests.
	    synchronized (data_map_th) {
		data_map_th.remove(Thread.currentThread());
		data_map_sv.remove(this);
	    }
	}
    }

}
