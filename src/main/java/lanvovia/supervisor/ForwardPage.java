/*
 * A Null page that carries a Forward, fixed at construction, for outputMain to return so that
 * transition happens during output.
 */
package lanvovia.supervisor;

/**
 * outputMainが返すと、出力中にその遷移を行うページ。
 */
public class ForwardPage extends Null {
    private static final long serialVersionUID = 1L;
    final Forward fw;
    /**
     * @param fw 遷移
     */
    public ForwardPage(Forward fw) {
        this.fw = fw;
    }
}
