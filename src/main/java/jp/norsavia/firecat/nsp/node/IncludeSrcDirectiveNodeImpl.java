/*
 * Element node with prefix "nspi" and local name "IncludeSrcDirective";
 * IncludeSrcDirectiveNodeParser fills in its attributes.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

public class IncludeSrcDirectiveNodeImpl extends ElementNodeImpl {
    
    public IncludeSrcDirectiveNodeImpl() {
        setPrefix("nspi");
        setNodeLocalName("IncludeSrcDirective");
    }
}
