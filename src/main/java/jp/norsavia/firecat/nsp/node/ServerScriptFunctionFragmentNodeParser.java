/*
 * Builds a ServerScriptFunctionFragmentNodeImpl holding the body of a <%! ... %> block as one
 * ServerScriptFunctionTextNodeImpl child. It works like ServerScriptFragmentNodeParser except that
 * three leading characters are dropped instead of two. The delimiters are not checked, and the
 * file name and position parameters are unused.
 */
package jp.norsavia.firecat.nsp.node;

import jp.norsavia.firecat.nsp.SrcParseRtException;

public class ServerScriptFunctionFragmentNodeParser {

    public ServerScriptFunctionFragmentNodeImpl parse(
            StringBuffer param_strBuffer,
            String curr_file_name,
            int line_number,
            int col_number){
        
        ServerScriptFunctionFragmentNodeImpl ret_serverTagNodeImpl = new ServerScriptFunctionFragmentNodeImpl();
                        
        try{
            
            // main's sample "<%!\nout.println(\"Hello World!\");\n%>" yields the code between
            // "<%!" and "%>" with its newlines. A buffer under five characters makes substring
            // throw, and the catch below wraps that in RuntimeException.
            String script_fragment_str 
                = param_strBuffer.substring( 3, (param_strBuffer.length()-2));
            ServerScriptFunctionTextNodeImpl serverScriptTextNodeImpl
                = new ServerScriptFunctionTextNodeImpl(script_fragment_str);
            ret_serverTagNodeImpl.appendChild(serverScriptTextNodeImpl);
            return ret_serverTagNodeImpl;
            
        }catch(SrcParseRtException spre){
            
            throw spre;
            
        }catch(Exception e){
            
            throw new RuntimeException(e);
            
        }
        
    }

    public static void main(String[] args){
        
        String source="<%!\nout.println(\"Hello World!\");\n%>";
        
        ServerScriptFunctionFragmentNodeParser serverScriptFragmentNodeParser = new ServerScriptFunctionFragmentNodeParser();
        
        try{
            ServerScriptFunctionFragmentNodeImpl serverScriptFragmentNodeImpl 
                = serverScriptFragmentNodeParser.parse(new StringBuffer(source),"test",0,25);
            serverScriptFragmentNodeImpl.printTreeVerb(System.out);
        }catch(Exception e){
            e.printStackTrace();
        }        
        
    }

}
