/*
 * Marks each node that no other generator handles with a comment line in the output, and adds a
 * second marker after the children only if the node has any.
 */
package jp.norsavia.firecat.nsp.generator;

public class UnknownNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		// When the page contains server script, one extra tab is written first to deepen the
		// indent.
		if (this.nspPageGenerationContext.containsServerScript())
		{
			this.outBuildWriter.printRaw("\t");
		}
		this.outBuildWriter.printlnRaw("\t\t// unknown node: " + this.curr_node.getNodeName());
	}

	@Override
	public void handleAfterChildNodes()
	{
		// A node without children gets no closing marker.
		if (this.curr_node.getChildNodeCount() > 0)
		{
			if (this.nspPageGenerationContext.containsServerScript())
			{
				this.outBuildWriter.printRaw("\t");
			}
			this.outBuildWriter.printlnRaw("\t\t// AfterChild unknown node: " + this.curr_node.getNodeName());
		}
	}

}
