/*
 * Wraps the body of a script block such as <% ... %> in a ServerScriptFragmentNodeImpl with one
 * ServerScriptTextNodeImpl child. It drops the first two and last two characters without checking
 * them. The file name and position parameters are not used.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.firecat.nsp.SrcParseRtException;

public class ServerScriptFragmentNodeParser {

    public ServerScriptFragmentNodeImpl parse(
            StringBuffer param_strBuffer,
            String curr_file_name,
            int line_number,
            int col_number){
        
        ServerScriptFragmentNodeImpl ret_serverTagNodeImpl = new ServerScriptFragmentNodeImpl();
                        
        try{
            
            // For main's sample this keeps "\nout.println(\"Hello World!\");\n", newlines
            // included. A four-character buffer gives an empty string, and a shorter one makes
            // substring throw.
            String script_fragment_str 
                = param_strBuffer.substring( 2, (param_strBuffer.length()-2));
            ServerScriptTextNodeImpl serverScriptTextNodeImpl
                = new ServerScriptTextNodeImpl(script_fragment_str);
            ret_serverTagNodeImpl.appendChild(serverScriptTextNodeImpl);
            return ret_serverTagNodeImpl;
            
        }catch(SrcParseRtException spre){
            
            // SrcParseRtException passes through unchanged, and anything else is wrapped in
            // RuntimeException below.
            throw spre;
            
        }catch(Exception e){
            
            throw new RuntimeException(e);
            
        }
        
    }

    public static void main(String[] args){
        
        String source="<%\nout.println(\"Hello World!\");\n%>";
        
        ServerScriptFragmentNodeParser serverScriptFragmentNodeParser = new ServerScriptFragmentNodeParser();
        
        try{
            ServerScriptFragmentNodeImpl serverScriptFragmentNodeImpl 
                = serverScriptFragmentNodeParser.parse(new StringBuffer(source),"test",0,25);
            serverScriptFragmentNodeImpl.printTreeVerb(System.out);
        }catch(Exception e){
            e.printStackTrace();
        }        
        
    }

}
