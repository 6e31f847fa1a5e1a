/*
 * Emits the JavaScript lines that run one custom server tag inside a generated Rhino page, split
 * over two calls: handleNode writes the setup and opens the body loop, the child nodes' code is
 * written in between, and handleAfterChildNodes closes that loop and tears everything down. Both
 * halves must run on the same instance, for the same node, in that order. The braces opened by the
 * first are closed by the second, and the pipe_out choice is carried between them in two fields.
 * At run time resOut is redirected into the tag's own body buffer and later restored.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.firecat.nsp.generator.ANodeSrcGenerator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RhinoServerTagNodeSrcGenerator extends ANodeSrcGenerator {
	/**
	 * Set when the element carries a pipe_out attribute; handleAfterChildNodesWithJs reads it
	 * again to choose how the generated code restores resOut.
	 */
	boolean fg_print_to_pipe_out = false;
	/**
	 * Holds the pipe_out attribute value, which names the pageContext attribute that receives the
	 * tag body's text when piping.
	 */
	String pipe_out_val_name = null;
	@Override
	public void handleNode() {
		handleNodeWithJs();
	}
	
	private void handleNodeWithJs() {
		StringBuilder sb = new StringBuilder();
		// Source position suffix passed with every emitted line, for example " // ln=[12],
		// char=[5], file=[page.nsp]", so a generated line can be traced back to its tag.
		sb.append(" // ln=[").append(curr_node.getNodeSrcLine()).append("], char=[").append(curr_node.getNodeSrcCol()).append("], file=[").append(curr_node.getNodeSrc()).append("]");
		String debug_info = sb.toString();
		String tag_name = curr_node.getLocalName();
		String prefix = curr_node.getPrefix();
		NamedNodeMap elementAttrs = curr_node.getAttributes();
		int attr_count = elementAttrs.getLength();
		for (int i = 0; i < attr_count; i++) {
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();
			
			// Attribute names match case-insensitively and the first pipe_out found wins; the
			// second loop below still emits that attribute as an ordinary tag attribute.
			if(attr_name.equalsIgnoreCase("pipe_out")) {
				fg_print_to_pipe_out = true;
				pipe_out_val_name = attr_value;
				break;
			}
		}
		
		
		// Opens a per-tag context for currTag, currTagContext and curr_ret_val; the matching
		// popContext is emitted at the end of handleAfterChildNodesWithJs.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.pushContext();", debug_info);
		outBuildWriter.println("\t\t\t\t", new StringBuilder("pageExecContext.setAttr(\\\"currTag\\\", pageTagManager.getTag(\\\"").append(prefix).append("\\\", \\\"").append(tag_name).append("\\\"));").toString(), debug_info);
		// The parent is read through getBuriedAttr rather than getAttr, which at this point would
		// return the tag set on the previous line.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentTag(pageExecContext.getBuriedAttr(\\\"currTag\\\"));", debug_info);
		// With pipe_out, the tag writes into a new TagBodyBuffer that remembers the current output
		// wrapper, so its text can be stored in a page attribute later. Both branches read the
		// current resOut, so they must run before resOut is reassigned below.
		if(fg_print_to_pipe_out) {
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(weppliContext.createObject(\\\"Motor.TagBodyBuffer\\\"));", debug_info);
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().setSurroundingBuffer(resOut.getRhinoNspBodyBufferWrapper());", debug_info);
		}else {
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(resOut.getRhinoNspBodyBufferWrapper());", debug_info);
		}

		// Builds the tag's context from the page's weppliContext, pageContext, request and
		// response, then attaches it to the tag.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"currTagContext\\\", weppliContext.createObject(\\\"Motor.TagContextImpl\\\"));", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setWeppliContext(weppliContext);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setPageContext(pageContext);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setRequest(request);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setResponse(response);", debug_info);
		
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagContext(pageExecContext.getAttr(\\\"currTagContext\\\"));", debug_info);

		// From here on, generated writes through resOut go to the tag's own body buffer;
		// handleAfterChildNodesWithJs restores resOut from the parent body buffer.
		outBuildWriter.println("\t\t\t\t", "resOut = RhinoUtils.createRhinoNspWritingBodyBufferWrapper(pageExecContext.getAttr(\\\"currTag\\\").getBodyBuffer());", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").initTagAttrs();", debug_info);
		for (int i = 0; i < attr_count; i++) {
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();
			// A value written as ${expr} is spliced unquoted, so expr is evaluated by the
			// generated script and prefixed with an empty string to make it a string: count="${n}"
			// yields setTagAttr("count", "" + n). Any other value is emitted as a quoted literal
			// after encodeToJsUnicodeEscapeSequenceForJsString.
			if(attr_value.startsWith("${") && attr_value.endsWith("}")){
				String var_express_variable_name = attr_value.substring(2, attr_value.length()-1);
				outBuildWriter.println("\t\t\t\t", new StringBuilder("pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"").append(attr_name).append("\\\", \\\"\\\" + ").append(var_express_variable_name).append(");").toString(),debug_info);
			}else{outBuildWriter.println("\t\t\t\t", new StringBuilder("pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"").append(attr_name).append("\\\", \\\"").append(encodeToJsUnicodeEscapeSequenceForJsString(attr_value)).append("\\\");").toString(),debug_info);}
		}

		// The body runs only when handleStartTag returns CONT_EVAL; curr_ret_val is then preset to
		// EVAL_TAG_BODY_AGAIN so the while loop is entered at least once.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleStartTag());", debug_info);
		outBuildWriter.println("\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").CONT_EVAL))", debug_info);
		outBuildWriter.println("\t\t\t\t", "{", debug_info);
		
		outBuildWriter.println("\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN);", debug_info);
			outBuildWriter.println("\t\t\t\t\t", "while(pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN)", debug_info);
				outBuildWriter.println("\t\t\t\t\t", "{", debug_info);
					// Each pass clears resOut's buffer before the body runs.
					outBuildWriter.println("\t\t\t\t\t\t", "resOut.resetBuffer();", debug_info);
					outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleBeforeBodyEval());", debug_info);
					// Returning SKIP_TAG_BODY_EVAL from handleBeforeBodyEval leaves the loop
					// before the body. The while and the if stay open here; the child nodes' code
					// comes next, and handleAfterChildNodesWithJs closes them.
					outBuildWriter.println("\t\t\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").SKIP_TAG_BODY_EVAL))", debug_info);
					outBuildWriter.println("\t\t\t\t\t\t\t", "break;", debug_info);
	}

	@Override
	public void handleAfterChildNodes(){
		handleAfterChildNodesWithJs();
	}
	
	public void handleAfterChildNodesWithJs() {
		StringBuilder sb = new StringBuilder();
		sb.append(" // ln=[").append(curr_node.getNodeSrcLine()).append("], char=[").append(curr_node.getNodeSrcCol()).append("], file=[").append(curr_node.getNodeSrc()).append("]");
		String debug_info = sb.toString();
		// handleAfterBodyEval's result decides repetition: EVAL_TAG_BODY_AGAIN runs the body
		// again, and anything else ends the loop. The next two braces close the while and the if
		// opened in handleNodeWithJs.
		outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleAfterBodyEval());", debug_info);
		outBuildWriter.println("\t\t\t\t\t", "}", debug_info);
		outBuildWriter.println("\t\t\t\t", "}", debug_info);
		// handleEndTag runs whether or not the body was evaluated.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleEndTag());", debug_info);
		
		// With pipe_out, the collected body text is stored in pageContext under the pipe_out name,
		// and resOut returns to the wrapper saved as the buffer's surrounding buffer. Otherwise
		// resOut is rebuilt from the parent body buffer, which wrapped the old resOut.
		if(fg_print_to_pipe_out) {
			outBuildWriter.println("\t\t\t\t", new StringBuilder("pageContext.setAttr(\\\"").append(pipe_out_val_name).append("\\\", pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getBufferAsStr());").toString(), debug_info);
			outBuildWriter.println("\t\t\t\t", "resOut = pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getSurroundingBuffer().getRhinoNspWritingBodyBufferWrapper();", debug_info);
		}else {
			outBuildWriter.println("\t\t\t\t", "resOut = pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getRhinoNspWritingBodyBufferWrapper();", debug_info);
		}
		
		// Closes the context pushed at the start of handleNodeWithJs; it must come last because
		// the lines above still read currTag from it.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.popContext();", debug_info);
	}
}
