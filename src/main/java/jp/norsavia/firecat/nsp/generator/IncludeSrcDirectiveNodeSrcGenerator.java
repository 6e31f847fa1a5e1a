package jp.norsavia.firecat.nsp.generator;

/**
 * Directive is handled elsewhere or produces no code: both hooks emit nothing.
 */
public class IncludeSrcDirectiveNodeSrcGenerator extends ANodeSrcGenerator {
    /**
     * <p>オーバライド</p>
     */
    public void handleNode() {
        handleNodeWithJs();
        return;
    } // public void handleNode()

    private void handleNodeWithJs() {
        return;
    } // private void handleNodeWithJs()

    /**
     * <p>オーバライド</p>
     */
    public void handleAfterChildNodes() {
        handleAfterChildNodesWithJs();
    }

    /**
     * JavaScript
     */
    public void handleAfterChildNodesWithJs() {
        return;
    } // public void handleAfterChildNodesWithJs()

}
