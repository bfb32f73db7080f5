/*
 * Each instance carries one debug message, and the static members hold the debug and trace
 * settings. An instance splits the message into lines and keeps the stack from the first frame
 * past Option and DebugEcho. The static debug() calls work only in debug mode, which is off by
 * default. They hand the text to every DebugEcho whose registered class-name prefix matches a
 * stack frame, and entryDebug fills that registry under the same lock. trace() writes only after
 * spy() opens a file, which a daemon thread flushes every ten seconds. entry() keeps one
 * PageFactory per class.
 */
package lanvovia.supervisor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import lanvovia.Text;

/**
 * デバッグ出力1件分の情報と、デバッグ・トレースの設定。
 */
public class Option implements Serializable {
    /**
     * 現在時刻の文字列
     */
    public String now = new Text(new Date(), "yyyy/MM/dd HH:mm:ss").toString();
    /**
     * メッセージ本体
     */
    public String[] message;
    /**
     * エラー発生個所のスタックトレース
     */
    public String[] stack;
    private static final long serialVersionUID = 2L;
    private static final String MYSELF = "lanvovia.supervisor.Option";
    Option(String mes, StackTraceElement[] ste) {
        // A "\r\n" break yields an empty line between the two halves: "a\r\nb" gives {"a", "",
        // "b"}.
        message = mes.split("[\n\r]");
        ArrayList<String> list = new ArrayList<String>();
        int start;
        boolean flag = false;
        // Finds the first Option or DebugEcho frame, then skips that run of frames. For {Thread,
        // Option, Option, Caller}, the kept stack starts at Caller. With no such frame, the whole
        // stack is kept.
        for (start = 0; start < ste.length; start++) {
            String name = ste[start].getClassName();
            if (MYSELF.equals(name)
                    || "lanvovia.supervisor.DebugEcho".equals(name)) {
                flag = true;
                break;
            }
        }
        if (!flag)
            start = 0;
        for (; start < ste.length; start++) {
            String name = ste[start].getClassName();
            if (!MYSELF.equals(name)
                    && !"lanvovia.supervisor.DebugEcho".equals(name)) {
                break;
            }
        }
        for (; start < ste.length; start++)
            list.add(ste[start].toString());
        stack = list.toArray(new String[0]);
    }
    /**
     * Volatile so that a mode switch is seen by all request threads. false means release mode.
     */
    private static volatile boolean debug_f = false;
    /**
     * リリースモードに切り替えます
     */
    public static void setReleaseMode() {
        debug_f = false;
    }
    public static void setDebugMode() {
        debug_f = true;
    }
    public static boolean isReleaseMode() {
        return !debug_f;
    }
    /**** デバグモジュールサーバ ****/
    private static ArrayList<PageFactory> factory
        = new ArrayList<PageFactory>();
    private static HashMap<String,HashMap<String,DebugEcho>> echo =
        new HashMap<String,HashMap<String,DebugEcho>>();
    /**
     * Replaces any registered factory of the same class and clears the old one's running_f first,
     * so the list holds one factory per class name.
     */
    static void entry(PageFactory pf) {
        synchronized (factory) {
            String cls = pf.getClass().getName();
            for (int cnt = factory.size(), i = 0; i < cnt; i++) {
                if (factory.get(i).getClass().getName().equals(cls)) {
                    factory.remove(i).running_f = false;//ステータス変更を伝える
                    break;
                }
            }
            factory.add(pf);
        }
    }
    /**
     * PageFactoryのインスタンス（=PageFactoryが担当するアプリ）情報を返します。
     * @return 各PageFactoryの情報
     */
    public static PageFactory.Information[] getPageFactoryInformation() {
        PageFactory.Information[] info;
        // Copied under the list lock so that entry() cannot change the list mid-copy.
        synchronized (factory) {
            int cnt = factory.size();
            info = new PageFactory.Information[cnt];
            for (int i = 0; i < cnt; i++)
                info[i] = factory.get(i).getInformation();
        }
        return info;
    }
    /**
     * 指定名で始まるクラスからのデバッグ出力を、セッションへ渡すよう登録します。
     * @param name 対象クラス名の先頭部分
     * @param session 出力先セッション
     * @param key セッション内キー
     */
    public static void entryDebug(String name, HttpSession session, String key) {
        // debug() と排他処理して echo
        synchronized (echo) {
            HashMap<String,DebugEcho> map = echo.get(name);
            if (map == null) {
                map = new HashMap<String,DebugEcho>();
                echo.put(name, map);
            }
            // The new DebugEcho receives the prefix's map; nothing here stores it.
            new DebugEcho(session, key, map);
        }
    }
    /**
     * entryDebug()で登録した出力先を解除します。
     * @param session 出力先セッション
     * @param key セッション内キー
     */
    public static void removeDebug(HttpSession session, String key) {
        DebugEcho.removeSession(session, key);
    }
    /**
     * パラセレン内部で呼び出す。デバッグ情報を登録済みの出力先へ渡す。
     * @param format フォーマット文字列。String.format()の書式に準じる
     * @param param format文字列中の引数指定に対する実パラメータ
     */
    public static void debug(String format, Object... param) {
        try {
            // Returns before formatting in release mode. A bad format or argument error is
            // swallowed.
            if (isReleaseMode())
                return;
            debug(
                String.format(format, param),
                Thread.currentThread().getStackTrace());
        } catch (Exception e) {
        }
    }
    /**
     * パラセレン内部で呼び出す。例外情報を登録済みの出力先へ渡す。
     * @param e 内部で発生した例外を指定。コンソールにもスタックトレースを出力
     */
    public static void debug(Throwable e) {
        // The console dump happens in both modes; only the echo step is limited to debug mode.
        System.out.println(new Date().toString());
        e.printStackTrace();
        if (isReleaseMode())
            return;
        debug(
            e.toString(),
            e.getStackTrace());
    }
    // スタック中に対象クラスを含む出力先へ渡す
    private static void debug(String mes, StackTraceElement[] sta) {
        synchronized (echo) {
            for (String k : echo.keySet()) {
                boolean call = false;
                int k_len = k.length();
                for (int i = 0; i < sta.length; i++) {
                    String cmp = sta[i].getClassName();
                    // Matches by prefix. With the key "app.web", a frame class "app.web.Foo" cut
                    // to 7 characters matches, and so does "app.webx.Bar".
                    if (cmp.length() > k_len)
                        cmp = cmp.substring(0, k_len);
                    if (k.equals(cmp)) {
                        call = true;
                        break;
                    }
                }
                if (call) {
                    HashMap<String,DebugEcho> map =
                        echo.get(k);
                    if (map == null)
                        continue;
                    // Every echo target registered under a matching prefix receives the message.
                    // The echo lock keeps entryDebug from changing the maps meanwhile.
                    for (String k2 : map.keySet()) {
                        DebugEcho de = map.get(k2);
                        de.echo(mes, sta);
                    }
                }
            }
        }
    }
    /**** トレーサ ****/
    private static final String CR = System.getProperty("line.separator");
    /**
     * Volatile so that the unlocked null checks in trace() and appendTrace skip formatting once
     * the file is closed. Writes still lock MYSELF.
     */
    private static volatile BufferedWriter trace_writer = null;
    private static Thread flusher = null;
    static boolean isSpy() {
        return (trace_writer != null);
    }
    /**
     * トレースファイルをクローズします。パラセレン内部から呼び出されます。
     */
    private static void traceClose() {
        try {
            // Open, close, write and flush all synchronize on the MYSELF string.
            synchronized (MYSELF) {
                if (trace_writer == null)
                    return;
                trace_writer.close();
                trace_writer = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * トレースファイルを作ります。パラセレン内部から呼び出されます。
     */
    private static void traceOpen(File log) throws Exception {
        synchronized (MYSELF) {
            // A second open while a file is open is ignored, so the first path stays in use until
            // spy(null).
            if (trace_writer != null)
                return;
            trace_writer = new BufferedWriter(new FileWriter(log));
        }
    }
    /**
     * パラセレン内部で呼び出す。トレースファイルをオープンまたは、クローズします。
     * @param log トレースファイルのパス。nullならクローズ。
     *            ファイル出力は10秒ごとにフラッシュされる。
     */
    public static void spy(String log) {
        if (log == null) {
            traceClose();
            return;
        }
        try {
            traceOpen(new File(log));
        } catch (Exception e) {
            // An open failure is dropped silently and leaves tracing off.
            return;
        }
        // Only one flusher is ever started. It keeps running after spy(null) and flushes again
        // once a file is reopened.
        if (flusher != null)
            return;
        flusher = new Thread() {
            public void run() {
                while (true) {
                    try {
                        sleep(10000);
                        synchronized (MYSELF) {
                            if (trace_writer == null)
                                continue;
                            trace_writer.flush();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        flusher.setDaemon(true);
        flusher.start();
    }
    private static void trace(String mes, boolean st_f) {
        try {
            synchronized (MYSELF) {
                if (trace_writer == null)
                    return;
                StackTraceElement[] sta = Thread.currentThread().getStackTrace();
                // Index 0 is the getStackTrace frame, so the search starts at 1 and skips Option's
                // own frames to name the caller in the header.
                int i = 1;
                while (i < sta.length) {
                    if (sta[i].getClassName().equals(MYSELF)) {
                        i++;
                        continue;
                    }
                    trace_writer.write("■");
                    trace_writer.write(new Date().toString());
                    trace_writer.write(" ");
                    trace_writer.write(sta[i].toString());
                    trace_writer.write(CR);
                    trace_writer.write(Thread.currentThread().toString());
                    trace_writer.write(CR);
                    // Each \n in the message becomes the platform line separator. Other
                    // characters, including \r, are written as they are.
                    char[] ch = mes.toCharArray();
                    for (int j = 0; j < ch.length; j++) {
                        if (ch[j] == '\n')
                            trace_writer.write(CR);
                        else
                            trace_writer.write(ch[j]);
                    }
                    trace_writer.write(CR);
                    break;
                }
                // With st_f set, the whole stack from that first outside frame down is appended.
                if (st_f) {
                    int start = 1;
                    for (; start < sta.length; start++) {
                        if (!sta[start].getClassName().equals(MYSELF))
                            break;
                    }
                    for (; start < sta.length; start++) {
                        trace_writer.write(sta[start].toString());
                        trace_writer.write(CR);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Concatenates without String.format, so a '%' in the parts is written literally.
     */
    static void appendTrace(String...s) {
        if (trace_writer == null)
            return;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length; i++)
            buf = buf.append(s[i]);
        trace(buf.toString(), false);
    }
    /**
     * パラセレン内部呼び出し可。処理経緯をトレースファイルに出力します。
     * @param format フォーマット文字列。String.format()の書式に準じる
     * @param o format文字列中の引数指定に対する実パラメータ
     */
    public static void trace(String format, Object...o) {
        try {
            if (trace_writer == null)
                return;
            trace(String.format(format, o), false);
        } catch (Exception e) {
        }
    }
    /**
     * パラセレン内部呼び出し可。処理経緯をスタックトレース付きでトレースファイルに出力します。
     * @param format フォーマット文字列。String.format()の書式に準じる
     * @param o format文字列中の引数指定に対する実パラメータ
     */
    public static void traceWithStack(String format, Object...o) {
        try {
            if (trace_writer == null)
                return;
            trace(String.format(format, o), true);
        } catch (Exception e) {
        }
    }
}
