// Stand-in for two members the patched Jigsaw had on HttpRequestMessage (a public getTarget() and
// enumerateParsedHeaderNames()): not the real library; written from this project's callers. It sits
// in Jigsaw's package to reach the protected getTarget() of Jigsaw 2.2.6.
package org.w3c.www.http;

import java.util.Enumeration;
import java.util.Vector;

public class HttpMessageAccess {

	/**
	 * The request target as sent, e.g. "/a%20b/c.nsp?x=1".
	 */
	public static String getTarget(HttpRequestMessage message) {
		return message.getTarget();
	}

	/**
	 * Lower-case names of the headers that hold a value.
	 */
	public static Enumeration enumerateParsedHeaderNames(HttpMessage message) {
		Vector names = new Vector();
		Enumeration descriptions = message.enumerateHeaderDescriptions();
		while (descriptions.hasMoreElements()) {
			names.addElement(((HeaderDescription) descriptions.nextElement()).getName());
		}
		return names.elements();
	}
}
