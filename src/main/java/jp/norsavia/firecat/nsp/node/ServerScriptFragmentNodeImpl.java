/*
 * Element node with prefix "nspi" and local name "ServerScriptFragment".
 * ServerScriptFragmentNodeParser gives it one ServerScriptTextNodeImpl child.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

/**
 <h1 id="ServerScriptFragmentNode">ServerScriptFragmentNode(=element) & 
 ServerScriptTextNode(=text)</h1>
 */
public class ServerScriptFragmentNodeImpl extends ElementNodeImpl{
    
    public ServerScriptFragmentNodeImpl(){
        
        setPrefix("nspi");
        setNodeLocalName("ServerScriptFragment");
        
    }
    
}
