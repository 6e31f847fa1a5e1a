/*
 * Writes a greeting with the person_name attribute at the start tag, then copies its evaluated
 * body into the parent buffer.
 */
package jp.norsavia.firecat.nsp.ntag.implicit;

import jp.norsavia.firecat.nsp.ANspTag;

public class SayHelloTag extends ANspTag {

	public int handleStartTag() {
		getParentBodyBuffer().println("Hello from: " + tagAttrContext.getAttr("person_name") + "<br />");
		return 1;
	}

	public int handleBeforeBodyEval() {
		return 1;
	}

	public int handleAfterBodyEval() {
		getParentBodyBuffer().print(bodyBuffer.getBufferAsStr());
		return 1;
	}

	public int handleEndTag() {
		return 1;
	}

}
