package lanvovia.supervisor;

/**
 * Ajax呼び出しで部分更新やポップアップとして出力される遷移。
 */
interface AjaxForward {
}
