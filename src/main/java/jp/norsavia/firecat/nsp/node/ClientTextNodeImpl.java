/*
 * Text node whose node name is set to "ClientText", built from either a StringBuffer or a String.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.TextNodeImpl;

public class ClientTextNodeImpl extends TextNodeImpl {
    
    public ClientTextNodeImpl(StringBuffer textBuffer) {
        super(textBuffer);
        node_name = "ClientText";
    }
    public ClientTextNodeImpl(String text) {
        super(text);
        node_name = "ClientText";
    }
}
