package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

/**
 <h1 id="ServerTagNode">ServerTagNode(=element)</h1>
 */
public class ServerTagNodeImpl extends ElementNodeImpl{
    
}
