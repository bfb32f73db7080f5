package lanvovia.supervisor;

/**
 * ポップアップの種類。
 */
public enum DialogType {
    /** モーダル */
    MODAL,
    /** モードレス */
    MODELESS
}
