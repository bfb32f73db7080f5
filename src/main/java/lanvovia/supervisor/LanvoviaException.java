/*
 * Checked exception for framework errors that carries only a message; RequestParameter.setParam
 * wraps URI syntax errors in it.
 */
package lanvovia.supervisor;

/**
 * フレームワーク内部のエラー。
 */
public class LanvoviaException extends Exception {
    private static final long serialVersionUID = 1L;
    public LanvoviaException(String message) {
        super(message);
    }
}
