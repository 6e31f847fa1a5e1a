package jp.norsavia.firecat.nsp.generator;

import jp.norsavia.firecat.nsp.node.PageDirectiveNodeImpl;

/**
 * <P>Title: NSP即行型PageDirectiveノード用ソースファイル生成クラス</P>
 */
public class PageDirectiveNodeSrcGenerator extends ANodeSrcGenerator {
    /**
     * <P>オーバライド</P>
     */
    public void handleNode() {
        handleNodeWithJs();
        return;
    } // public void handleNode()

    private void handleNodeWithJs() {
        String debug_info = new StringBuilder(" // ln=[")
                .append(curr_node.getNodeSrcLine()).append("], char=[")
                .append(curr_node.getNodeSrcCol()).append("], file=[")
                .append(curr_node.getNodeSrc()).append("]").toString();
        // Any node type other than PageDirectiveNodeImpl fails this cast with a
        // ClassCastException.
        PageDirectiveNodeImpl pageDirectiveNode =
                (PageDirectiveNodeImpl)curr_node;
        String content_type = pageDirectiveNode.getAttribute("content_type");
        if (content_type != null) {
            //content_typeが指定されている
            //１．コンテンツタイプを設定
            outBuildWriter.println("\t\t\t\t", new StringBuilder(
                    "response.setContentType(\\\"")
                    .append(content_type).append("\\\");").toString(),
                    debug_info);

            //２．ファイルの冒頭にPageディレクティブがある場合は、もしcharsetの指定があるならば、
            //リクエストにも同じcharsetを設定
            if (curr_node.getNodeSrcLine() == 1 && curr_node.getNodeSrcCol() == 1) {
                // The search is case-insensitive and matches anywhere in the value. "text/html;
                // CharSet=UTF-8" matches; "text/html" does not.
                int charset_pos = content_type.toLowerCase().indexOf("charset");
                if (charset_pos != -1) {
                    //charsetが指定されている
                    outBuildWriter.println("\t\t\t\t", "request.setCharset(response.getCharset());",
                            debug_info);
                } // if(indexOf("charset") != -1)
            } // if(curr_node.getNodeSrcLine() == 1 && curr_node.getNodeSrcCol() == 1)
        } // if(content_type != null)
        return;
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
