/*
 * Emits nothing before or after this node's children, so the node itself adds no generated line.
 */
package jp.norsavia.firecat.nsp.generator;

public class ServerScriptFunctionFragmentNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		this.handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{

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
