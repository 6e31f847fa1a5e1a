/*
 * Text node for the body of a <%! ... %> block. Both constructors pass the text to TextNodeImpl
 * and then set node_name to "ServerScriptFunctionText", overriding any name set by the superclass.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.TextNodeImpl;

public class ServerScriptFunctionTextNodeImpl extends TextNodeImpl{

    public ServerScriptFunctionTextNodeImpl(StringBuffer text_strBuffer){
        
        super(text_strBuffer);
        
        this.node_name = "ServerScriptFunctionText";

    }
    
    public ServerScriptFunctionTextNodeImpl(String text_str){
        
        super(text_str);
        
        this.node_name = "ServerScriptFunctionText";
        
    }
    
}
