/*
 * Element node with prefix "nspi" and local name "PrintExpression", given its text child by
 * PrintExpressionNodeParser.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.ElementNodeImpl;

public class PrintExpressionNodeImpl extends ElementNodeImpl{
    
    public PrintExpressionNodeImpl(){
        
        setPrefix("nspi");
        setNodeLocalName("PrintExpression");
        
    }
    
}
