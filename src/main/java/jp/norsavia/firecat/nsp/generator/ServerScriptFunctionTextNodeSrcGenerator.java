/*
 * Copies a script text node into the output line by line, escaping each line and tagging it with
 * its source position.
 */
package jp.norsavia.firecat.nsp.generator;

import jp.norsavia.util.GenUtils;
import jp.norsavia.util.xml.ADomNode;

public class ServerScriptFunctionTextNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		this.handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{
		// Empty tokens are kept so that blank lines still count and each element i maps to the
		// parent's line plus i.
		final String[] src_line_arr = GenUtils.parseDelimitedToStrArrayIncludingEmptyTokens(this.curr_node.getNodeValue(), "\n");
		final ADomNode parent_node = (ADomNode) this.curr_node.getParentNode();
		final String node_src = parent_node.getNodeSrc();
		final int node_src_line = parent_node.getNodeSrcLine();
		final int node_src_col = parent_node.getNodeSrcCol();
		final int line_count = src_line_arr.length;
		for (int i = 0; i < line_count; i++)
		{
			final String debug_info = " // ln=[" + (node_src_line + i) + "]" + ", char=[" + node_src_col + "]" + ", file=[" + node_src + "]";
			this.outBuildWriter.println("\t\t\t\t", this.encodeToJsUnicodeEscapeSequence(src_line_arr[i]), debug_info);
		}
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
