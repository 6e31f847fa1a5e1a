/*
 * Text node for the body of a <% ... %> script block. Both constructors pass the text to
 * TextNodeImpl and then set node_name to "ServerScriptText", overriding any name set by the
 * superclass.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.TextNodeImpl;

public class ServerScriptTextNodeImpl extends TextNodeImpl{

    public ServerScriptTextNodeImpl(StringBuffer text_strBuffer){
        
        super(text_strBuffer);
        
        this.node_name = "ServerScriptText";

    }
    
    public ServerScriptTextNodeImpl(String text_str){
        
        super(text_str);
        
        this.node_name = "ServerScriptText";
        
    }
    
}
