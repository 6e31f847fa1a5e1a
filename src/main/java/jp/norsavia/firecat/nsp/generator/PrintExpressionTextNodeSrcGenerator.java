/*
 * Emits one generated line that passes the text node's escaped value to resOut.print, tagged with
 * the source position of the parent node.
 */
package jp.norsavia.firecat.nsp.generator;

import jp.norsavia.util.xml.ADomNode;

/**
 * The value goes through encodeToJsUnicodeEscapeSequence before it is placed inside the print
 * call.
 */
public class PrintExpressionTextNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		this.handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{
		final ADomNode parent_node = (ADomNode) this.curr_node.getParentNode();
		final String debug_info = " // ln=[" + parent_node.getNodeSrcLine() + "]" + ", char=[" + parent_node.getNodeSrcCol() + "]" + ", file=["
			+ parent_node.getNodeSrc() + "]";
		this.outBuildWriter.println("\t\t\t\t", "resOut.print(" + this.encodeToJsUnicodeEscapeSequence(this.curr_node.getNodeValue()) + ");", debug_info);
	}

	@Override
	public void handleAfterChildNodes()
	{
		this.handleAfterChildNodesWithJs();
	}
	public void handleAfterChildNodesWithJs()
	{

	}
}
