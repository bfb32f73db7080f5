package lanvovia.supervisor;

/**
 * ページのAjax対応。
 */
public enum AjaxSupport {
    /** Ajaxに対応しない(遷移先URLを返す) */
    NO,
    /** Ajaxで部分更新する */
    YES
}
