/*
 * Element node with prefix "nspi" and local name "ServerScriptFunctionFragment".
 * ServerScriptFunctionFragmentNodeParser gives it one ServerScriptFunctionTextNodeImpl child.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

/**
 <h1 id="ServerScriptFunctionFragmentNode">ServerScriptFunctionFragmentNode(=element) & 
 ServerScriptFunctionTextNode(=text)</h1>
 */
public class ServerScriptFunctionFragmentNodeImpl extends ElementNodeImpl{
    
    public ServerScriptFunctionFragmentNodeImpl(){
        
        setPrefix("nspi");
        setNodeLocalName("ServerScriptFunctionFragment");
        
    }
    
}
