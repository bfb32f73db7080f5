/*
 * A Popup subclass whose only effect is its type: Popup.makeOutput checks for it and then never
 * reuses an already-open page.
 */
package lanvovia.supervisor;

import lanvovia.tag.Tag;

/**
 * 開くたびに新しいページを出すポップアップ。
 */
public class EphemeralPopup extends Popup {
    private static final long serialVersionUID = 1L;
    public EphemeralPopup(PageID id, DialogType type, Tag hint) {
        super(id, type, hint);
    }
}
