/*
 * Turns a print expression such as <%=expr%> into a PrintExpressionNodeImpl with one
 * PrintExpressionTextNodeImpl child. The text is everything between the first three and last two
 * characters. The delimiters are not checked, and the file name, line and column parameters are
 * not used.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.firecat.nsp.SrcParseRtException;

public class PrintExpressionNodeParser {

    public PrintExpressionNodeImpl parse(
            StringBuffer param_strBuffer,
            String curr_file_name,
            int line_number,
            int col_number){
        
        PrintExpressionNodeImpl ret_serverTagNodeImpl = new PrintExpressionNodeImpl();
                        
        try{
            
            // For main's sample "<%=\"Hello world!\"%>" this yields "\"Hello world!\"", quotes
            // included. A five-character buffer yields an empty string, and a shorter one makes
            // substring throw.
            String script_fragment_str 
                = param_strBuffer.substring( 3, (param_strBuffer.length()-2));
            PrintExpressionTextNodeImpl printExpressionTextNodeImpl
                = new PrintExpressionTextNodeImpl(script_fragment_str);
            ret_serverTagNodeImpl.appendChild(printExpressionTextNodeImpl);
            return ret_serverTagNodeImpl;
            
        }catch(SrcParseRtException spre){
            
            // SrcParseRtException passes through unchanged, and any other exception, such as a
            // substring index error, is wrapped in RuntimeException below.
            throw spre;
            
        }catch(Exception e){
            
            throw new RuntimeException(e);
            
        }
        
    }

    public static void main(String[] args){
        
        String source="<%=\"Hello world!\"%>";
        
        PrintExpressionNodeParser serverScriptFragmentNodeParser = new PrintExpressionNodeParser();
        
        try{
            PrintExpressionNodeImpl serverScriptFragmentNodeImpl 
                = serverScriptFragmentNodeParser.parse(new StringBuffer(source),"test",0,25);
            serverScriptFragmentNodeImpl.printTreeVerb(System.out);
        }catch(Exception e){
            e.printStackTrace();
        }        
        
    }

}
