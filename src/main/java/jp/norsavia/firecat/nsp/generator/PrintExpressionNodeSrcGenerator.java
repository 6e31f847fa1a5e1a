package jp.norsavia.firecat.nsp.generator;

/**
 * Both hooks are empty, so expression nodes of this kind add nothing apart from what their
 * children add.
 */
public class PrintExpressionNodeSrcGenerator extends ANodeSrcGenerator {

    /**
     * <p>オーバライド</p>
     */
    public void handleNode() {
        handleNodeWithJs();
    } // public void handleNode()

    private void handleNodeWithJs() {

    } // private void handleNodeWithJs()

    public void handleAfterChildNodes() {
        handleAfterChildNodesWithJs();
    }

    public void handleAfterChildNodesWithJs() {

    } // public void handleAfterChildNodesWithJs()

}
