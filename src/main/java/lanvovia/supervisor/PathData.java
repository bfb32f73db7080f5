/*
 * Mutable holder filled while a transition URI is parsed; every field starts null or false.
 */
package lanvovia.supervisor;

import lanvovia.Page;

/**
 * 遷移URIの解析結果。
 */
class PathData {
    Page from;
    Page to;
    Integer from_histry;
    Integer to_histry;
    /** PRGのリダイレクトキー */
    String redirect;
    /** 同じ連番が2度使われた */
    boolean called;
}
