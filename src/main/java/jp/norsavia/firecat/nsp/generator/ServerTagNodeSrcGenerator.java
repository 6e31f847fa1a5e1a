/*
 * Emits the script that runs a custom tag around its children. handleNode pushes a context, sets
 * up the tag, its context objects and its buffers, passes the attributes in, and opens an if block
 * and a body loop. The children's output is written inside that loop. handleAfterChildNodes then
 * closes both blocks, calls handleEndTag, restores resOut and pops the context. The two calls must
 * come in that order on the same instance, because the pipe_out choice made in handleNode is read
 * again afterwards.
 */
package jp.norsavia.firecat.nsp.generator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ServerTagNodeSrcGenerator extends ANodeSrcGenerator
{
	/**
	 * These fields carry the pipe_out choice from handleNode to handleAfterChildNodesWithJs, which
	 * decides from them how to restore resOut.
	 */
	boolean fg_print_to_pipe_out = false;
	String pipe_out_val_name = null;
	@Override
	public void handleNode()
	{
		this.handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{
		// This position suffix is appended to every line emitted for the tag, so runtime errors
		// can be traced back to the tag in the page source.
		final String debug_info = " // ln=[" + this.curr_node.getNodeSrcLine() + "]" + ", char=[" + this.curr_node.getNodeSrcCol() + "]" + ", file=["
			+ this.curr_node.getNodeSrc() + "]";
		final String tag_name = this.curr_node.getLocalName();
		final String prefix = this.curr_node.getPrefix();
		final NamedNodeMap elementAttrs = this.curr_node.getAttributes();
		final int attr_count = elementAttrs.getLength();
		// a pipe_out attribute sends the tag output into a page attribute of that name
		for (int i = 0; i < attr_count; i++)
		{
			// The name is matched case-insensitively and only the first pipe_out attribute counts.
			// The second loop below still passes it to the tag like any other attribute.
			final Node attrNode = elementAttrs.item(i);
			final String attr_name = attrNode.getNodeName();
			final String attr_value = attrNode.getNodeValue();
			if (attr_name.equalsIgnoreCase("pipe_out"))
			{
				this.fg_print_to_pipe_out = true;
				this.pipe_out_val_name = attr_value;
				break;
			}
		}
		// The context is pushed before currTag is set. The parent tag is read with getBuriedAttr,
		// and the matching popContext is emitted at the very end of the tag.
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.pushContext();", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"currTag\\\", pageTagManager.getTag(\\\"" + prefix + "\\\", \\\"" + tag_name + "\\\"));", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentTag(pageExecContext.getBuriedAttr(\\\"currTag\\\"));", debug_info);
		// With pipe_out, the tag writes into a fresh TagBodyBuffer that remembers the current
		// resOut. This lets its text be stored later under the page attribute instead of reaching
		// the output. Without it, the parent buffer is resOut itself.
		if (this.fg_print_to_pipe_out)
		{
			this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(weppliContext.createObject(\\\"Motor.TagBodyBuffer\\\"));", debug_info);
			this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().setSurroundingBuffer(resOut);", debug_info);
		}
		else
		{
			this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(resOut);", debug_info);
		}
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"currTagContext\\\", weppliContext.createObject(\\\"Motor.TagContextImpl\\\"));", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setWeppliContext(weppliContext);", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setPageContext(pageContext);", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setRequest(request);", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setResponse(response);", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagContext(pageExecContext.getAttr(\\\"currTagContext\\\"));", debug_info);
		// resOut is redirected to the tag's body buffer, so everything the children emit is
		// collected by the tag. The old writer is recovered later through the parent buffer.
		this.outBuildWriter.println("\t\t\t\t", "resOut = pageExecContext.getAttr(\\\"currTag\\\").getBodyBuffer();", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").initTagAttrs();", debug_info);
		for (int i = 0; i < attr_count; i++)
		{
			final Node attrNode = elementAttrs.item(i);
			final String attr_name = attrNode.getNodeName();
			final String attr_value = attrNode.getNodeValue();
			// ${name} values become script expressions, all others string literals
			if (attr_value.startsWith("${") && attr_value.endsWith("}"))
			{
				// For the value "${count}", substring(2, length-1) yields "count", and the emitted
				// code is setTagAttr(name, "" + count).
				final String var_express_variable_name = attr_value.substring(2, attr_value.length() - 1);
				this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"" + attr_name + "\\\", \\\"\\\" + "
					+ var_express_variable_name + ");", debug_info);
			}
			else
			{
				// Any other value is passed as an escaped string literal.
				this.outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"" + attr_name + "\\\", \\\""
					+ this.encodeToJsUnicodeEscapeSequenceForJsString(attr_value) + "\\\");", debug_info);
			}
		}

		// Only a CONT_EVAL result from handleStartTag enters the body loop. The if block and the
		// while block are left open here for the children's code and are closed in
		// handleAfterChildNodesWithJs.
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleStartTag());", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").CONT_EVAL))", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "{", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN);", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t", "while(pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN)", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t", "{", debug_info);
		// Each pass clears the body buffer first. A SKIP_TAG_BODY_EVAL answer from
		// handleBeforeBodyEval leaves the loop before the children run.
		this.outBuildWriter.println("\t\t\t\t\t\t", "resOut.resetBuffer();", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleBeforeBodyEval());", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").SKIP_TAG_BODY_EVAL))", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t\t\t", "break;", debug_info);
	}

	@Override
	public void handleAfterChildNodes()
	{
		this.handleAfterChildNodesWithJs();
	}
	/**
	 * Closes what handleNodeWithJs opened, in reverse order: first the loop, then the if block,
	 * then the context.
	 */
	public void handleAfterChildNodesWithJs()
	{
		final String debug_info = " // ln=[" + this.curr_node.getNodeSrcLine() + "]" + ", char=[" + this.curr_node.getNodeSrcCol() + "]" + ", file=["
			+ this.curr_node.getNodeSrc() + "]";
		// The return value of handleAfterBodyEval decides whether the loop runs the body again,
		// which it does only while that value equals EVAL_TAG_BODY_AGAIN.
		this.outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleAfterBodyEval());", debug_info);
		this.outBuildWriter.println("\t\t\t\t\t", "}", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "}", debug_info);
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleEndTag());", debug_info);
		// With pipe_out, the collected text is stored under the named page attribute and resOut
		// goes back to the surrounding buffer. Otherwise resOut goes back to the parent buffer.
		if (this.fg_print_to_pipe_out)
		{
			this.outBuildWriter.println("\t\t\t\t", "pageContext.setAttr(\\\"" + this.pipe_out_val_name + "\\\", pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getBufferAsStr());",
				debug_info);
			this.outBuildWriter
				.println("\t\t\t\t", "resOut = pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getSurroundingBuffer();", debug_info);
		}
		else
		{
			this.outBuildWriter.println("\t\t\t\t", "resOut = pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer();", debug_info);
		}
		// This balances the pushContext emitted in handleNodeWithJs.
		this.outBuildWriter.println("\t\t\t\t", "pageExecContext.popContext();", debug_info);
	}

}
