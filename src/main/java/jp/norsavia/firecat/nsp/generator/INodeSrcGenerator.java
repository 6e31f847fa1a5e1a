/*
 * Per-node generator contract; configureNode supplies node, page context and writer and runs
 * before generateNodeSrc.
 */
package jp.norsavia.firecat.nsp.generator;

import jp.norsavia.firecat.nsp.ServerScriptStrBuildWriter;
import jp.norsavia.util.xml.ADomNode;

public interface INodeSrcGenerator {
    public void configureNode(ADomNode aDomNode, NspPageGenerationContext nspPageGenerationContext, ServerScriptStrBuildWriter outBuildWriter);

    public void generateNodeSrc();

}
