/*
 * Text node for a print expression's source. Both constructors hand the text to TextNodeImpl and
 * then set node_name to "PrintExpressionText", overriding any name set by the superclass
 * constructor.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.util.xml.TextNodeImpl;

public class PrintExpressionTextNodeImpl extends TextNodeImpl{

    public PrintExpressionTextNodeImpl(StringBuffer text_strBuffer){
        
        super(text_strBuffer);
        
        this.node_name = "PrintExpressionText";

    }
    
    public PrintExpressionTextNodeImpl(String text_str){
        
        super(text_str);
        
        this.node_name = "PrintExpressionText";
        
    }
    
}
