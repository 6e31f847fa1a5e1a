/*
 * For a text node, emits one generated line that passes the node's text, escaped by
 * encodeToJsUnicodeEscapeSequenceForJsString, to resOut.print, with a trailing comment giving the
 * node's source line, column and file. Nothing is emitted after the children.
 */
package jp.norsavia.firecat.nsp.generator;

/**
 * <P>Title: NSP即行型クライアントサイドTextノード用ソースファイル生成クラス</P>
 * <P>Description: クライアントサイドのサーバーサイドスクリプトなのでJavaScriptに固定</P>
 */
public class ClientTextNodeSrcGenerator extends ANodeSrcGenerator {
    /**
     * <P>オーバライド</P>
     */
    public void handleNode() {
        handleNodeWithJs();
        return;
    } // public void handleNode()

    private void handleNodeWithJs() {
        // Produces a suffix such as " // ln=[3], char=[5], file=[page.nsp]" from the node's
        // recorded source position.
        String debug_info =
                new StringBuilder(" // ln=[")
                        .append(curr_node.getNodeSrcLine())
                        .append("], char=[")
                        .append(curr_node.getNodeSrcCol())
                        .append("], file=[")
                        .append(curr_node.getNodeSrc())
                        .append("]").toString();
        // The \\\" in this Java source emits \" around the text. For example, the text Hi "x"
        // produces resOut.print(\"Hi \\\"x\\\"\");.
        outBuildWriter.println("\t\t\t\t",
                new StringBuilder("resOut.print(\\\"")
                        .append(encodeToJsUnicodeEscapeSequenceForJsString(
                                curr_node.getNodeValue())).append("\\\");").toString(),
                debug_info);
    } // private void handleNodeWithJs()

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
