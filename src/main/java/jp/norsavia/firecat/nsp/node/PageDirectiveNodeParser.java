/*
 * Parses a page directive such as <%@ page name="value" %> into a PageDirectiveNodeImpl whose
 * attributes are the quoted name/value pairs. parse checks for the trailing "%>" and skips the
 * first three characters. It then passes each remaining character to one handler chosen by
 * character class. The handlers move a set of boolean state flags and collect the current token in
 * curr_strBuffer. The directive name must be "page", attribute names must pass the name character
 * rules, and values must be single- or double-quoted. All parse state lives in instance fields and
 * is reset at the start of each parse, so one instance serves one parse at a time.
 */
package jp.norsavia.firecat.nsp.node;

import java.io.PrintStream;

import jp.norsavia.firecat.nsp.SrcParseRtException;
import jp.norsavia.util.LineColTrackingStringBufferReader;

public class PageDirectiveNodeParser{
    
    /**
     * These flags form a state machine. From reset onward each transition clears one state flag as
     * it sets the next, so one of the first seven holds at a time, and a quote flag is also set
     * while a value is read.
     */
    boolean fg_before_read_page_directive_name = true;
    boolean fg_read_page_directive_name = true;
    boolean fg_before_read_attr_name = false;
    boolean fg_read_attr_name = false;
    boolean fg_after_read_attr_name = false;
    boolean fg_before_read_attr_value = false;
    boolean fg_read_attr_value = false;
    boolean fg_in_attr_value_single_quote = false;
    boolean fg_in_attr_value_double_quote = false;
    
    /**
     * Node being filled. It is created after the terminator check and gets one setAttribute call
     * per closing quote.
     */
    PageDirectiveNodeImpl curr_pageDirectiveNodeImpl = null;
    /**
     * The whole input, kept only to quote it in error messages between =>| and |<=.
     */
    StringBuffer src_strBuffer = null;       
    /**
     * Collects the token being read (directive name, attribute name or value). It is replaced by a
     * fresh buffer whenever a token ends, so the next token starts empty.
     */
    StringBuffer curr_strBuffer = null;
    /**
     * Holds an attribute name from the point the name ends (whitespace or '=') until its value's
     * closing quote, when the two are paired.
     */
    String curr_attr_name = "";
    /**
     * Source name passed to parse, used only in thrown exceptions.
     */
    String curr_file_name = "";
    
    /**
     * Built anew for each parse from the caller's line and column. The error helpers read the
     * previous character's position back from it.
     */
    LineColTrackingStringBufferReader strBufferReader = null;
    
    /**
     * Returns every field to the start state so an instance can be reused. parse calls it first,
     * so the start state is the one set here rather than the field initializers.
     */
    private void reset(){
        
        fg_before_read_page_directive_name = true;
        fg_read_page_directive_name = false;
        fg_read_attr_name = false;
        fg_before_read_attr_name = false;
        fg_after_read_attr_name = false;
        fg_read_attr_value = false;
        fg_before_read_attr_value = false;
        fg_in_attr_value_single_quote = false;
        fg_in_attr_value_double_quote = false;
        
        curr_pageDirectiveNodeImpl = null;
        src_strBuffer = null;
        curr_strBuffer = new StringBuffer();
        curr_attr_name = "";
        curr_file_name = "";
        
        strBufferReader = null;
        
    }
        
    /**
     * <p>PageDirectiveNodeがこのメソッドでパースされて解析結果のDOMが構築されます。
     * @param param_strBuffer パース対象のテキスト
     * @param curr_file_name スクリプト言語ファイルのソース名（SrcParseRtException出力用）
     * @param line_number スクリプト言語ファイルの処理対象行位置
     * @param col_number スクリプト言語ファイルの処理対象列位置
     */
    
    public PageDirectiveNodeImpl parse(StringBuffer param_strBuffer,
                                                String curr_file_name,
                                                int line_number,
                                                int col_number){

        // Must run first so that flags and buffers left by an earlier parse, whether it succeeded
        // or failed, cannot carry into this one.
        reset();
        strBufferReader = 
            new LineColTrackingStringBufferReader(
                    param_strBuffer,
                    line_number,
                    col_number);
        
        // this. is needed because the parameter of the same name hides the field.
        this.curr_file_name = curr_file_name;
        this.src_strBuffer = param_strBuffer;
        int str_length = param_strBuffer.length();
        // The buffer must end with "%>". A buffer shorter than two characters makes charAt throw
        // StringIndexOutOfBoundsException here instead, and because this check is outside the try,
        // that exception is not wrapped.
        if( param_strBuffer.charAt(str_length -2) != '%' || param_strBuffer.charAt(str_length -1) != '>' ){
            // No character has been read yet, so the position comes from the arguments rather than
            // the reader, with the column reported one past col_number.
            throwSrcParseRtExceptionAtLineNumberAndColNumber(
                    "PageDirective not terminated properly.", line_number, col_number+1);
        }        
        curr_pageDirectiveNodeImpl = new PageDirectiveNodeImpl();
        
        // The loop stops before the last two characters, so the "%>" checked above never reaches
        // the handlers.
        int buff_read_length = str_length -2;
        
        try{            
            
            //ページディレクティブの開始タグを読み飛ばす。ただしチェック必要。
            strBufferReader.read();
            strBufferReader.read();
            strBufferReader.read();
            
            char curr_char;
    
            // i only counts characters: it starts at 3 because three were read above, and the
            // reader supplies the characters. For "<%@ page a="b" %>" (length 17) it visits
            // indexes 3 through 14.
            for( int i = 3; i < buff_read_length; i++){
                
                // No end-of-input test is needed because the loop bound keeps reads inside the
                // buffer.
                curr_char = (char)strBufferReader.read();
                
                // Whitespace, '=' and the two quote characters each get a handler because their
                // meaning depends on the state. Every other character goes to handleChar.
                switch(curr_char){
                    
                case ' ' : 
                    
                    handleSp();
                    
                    break;
                    
                case '\n' : /* <LF> */
                    
                    handleLf();
    
                    break;
                    
                case '\r' : /* <CR> */
                    
                    handleCr();
    
                    break;
                    
                case '\t' : /* <HT> */
    
                    handleHt();
    
                    break;
                    
                case '=' :
                    
                    handleEquals();
    
                    break;
                    
                case '\'' :
                    
                    handleSingleQuote();
    
                    break;
                    
                case '"' :
                    
                    handleDoubleQuote();
    
                    break;
                    
                default:
                    
                    handleChar(curr_char);
    
                    break;
    
                }    
            }
                
                // This is the only end-of-input check, and it catches a name that runs straight
                // into the terminator, as in "<%@page%>". Input that ends inside an attribute name
                // or quoted value, or holds only whitespace, returns without error and without
                // that attribute.
                if(fg_read_page_directive_name){
                    
                    //attributeが無いのは何らかのエラーだろう。
                    throwSrcParseRtException("Expecting directive attributes");
                    
                }
            
        }catch(SrcParseRtException spre){
                
            // SrcParseRtException is unchecked and already carries file and position, so it is
            // rethrown unchanged.
            throw spre;
                
        }catch(Exception e){
            
            // Any other exception is wrapped, so callers only ever see unchecked exceptions.
            throw new RuntimeException(e);
            
        }
        
        return curr_pageDirectiveNodeImpl;
        
    }
            
    /**
     * CR, LF, HT and space share this logic. The character is ignored between tokens, kept inside
     * a quoted value, and otherwise ends the directive name or an attribute name. A CR LF pair
     * acts as one separator, since the LF arrives in a skipping state.
     */
    private void handleCr(){
        
        // Whitespace is dropped while waiting for the name, an attribute name, a value, or '='.
        // Inside a value this test is false because the opening quote clears
        // fg_before_read_attr_value.
        if( fg_before_read_page_directive_name ||
                fg_before_read_attr_name ||
                fg_before_read_attr_value ||
                fg_after_read_attr_name ){
            
            return;
            
        }                    
        if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote ){
            
            // Whitespace inside quotes is part of the value.
            curr_strBuffer.append('\r');                        
            
        }else if(fg_read_page_directive_name){
            
            // Whitespace ends the directive name, and the parser moves to waiting for an attribute
            // name.
            fg_read_page_directive_name = false;
            
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;            
            
            // The name must be exactly "page", case-sensitive, so "Page" is rejected.
            if( !curr_strBuffer.toString().equals("page") ){
                
                throwSrcParseRtException("Expecting \"page\".");
                
            }            
            curr_strBuffer = new StringBuffer();
            
            
        }else if(fg_read_attr_name){
            
            // Whitespace after a name leaves the parser waiting for '=', so "a = 'x'" is accepted.
            // The name is stored now because the buffer is reset for the value.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();            
            
        }else{
            
            // Reached only when none of the states above holds.
            throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Unexpected character.");
            
        }
        
    }
    
    /**
     * Same logic as handleCr for a line feed; only the appended character and the error label
     * differ.
     */
    private void handleLf(){
        
        if( fg_before_read_page_directive_name ||
                fg_before_read_attr_name ||
                fg_before_read_attr_value ||
                fg_after_read_attr_name ){
            
            return;
            
        }                    
        if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote ){
            
            curr_strBuffer.append('\n');
            
        }else if(fg_read_page_directive_name){
            
            fg_read_page_directive_name = false;
            
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;            
            
            if( !curr_strBuffer.toString().equals("page") ){
                
                throwSrcParseRtException("Expecting \"page\".");
                
            }            
            curr_strBuffer = new StringBuffer();
            
            
        }else if(fg_read_attr_name){
            
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();            
            
        }else{
            
            throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unexpected character.");
            
        }
        
    }
        
    /**
     * Same logic as handleCr for a horizontal tab.
     */
    private void handleHt(){
        
        if( fg_before_read_page_directive_name ||
                fg_before_read_attr_name ||
                fg_before_read_attr_value ||
                fg_after_read_attr_name ){
            
            return;
            
        }              
        if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote ){
            
            curr_strBuffer.append('\t');
            
        }else if(fg_read_page_directive_name){
            
            fg_read_page_directive_name = false;
            
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;            
            
            if( !curr_strBuffer.toString().equals("page") ){
                
                throwSrcParseRtException("Expecting \"page\".");
                
            }            
            curr_strBuffer = new StringBuffer();
            
            
        }else if(fg_read_attr_name){
            
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();            
            
        }else{
            
            throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", "Unexpected character.");
            
        }
        
    }
    
    /**
     * Same logic as handleCr for a space.
     */
    private void handleSp(){
        
        if( fg_before_read_page_directive_name ||
                fg_before_read_attr_name ||
                fg_before_read_attr_value ||
                fg_after_read_attr_name ){
            
            return;
            
        }
        if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote ){
            
            curr_strBuffer.append(' ');
            
        }else if(fg_read_page_directive_name){
            
            fg_read_page_directive_name = false;
            
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;            
            
            if( !curr_strBuffer.toString().equals("page") ){
                
                throwSrcParseRtException("Expecting \"page\".");
                
            }            
            curr_strBuffer = new StringBuffer();
            
        }else if(fg_read_attr_name){
            
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
            
        }else{
            
            throwSrcParseRtExceptionWhileParsingCharStr("Space", "Unexpected character.");
            
        }
        
    }
    
    /**
     * '=' is literal inside quotes. It also ends a name written directly before it ("a="), or
     * follows whitespace after a name ("a ="). Anywhere else, such as a second '=' or '=' before
     * any name, it is an error.
     */
    private void handleEquals(){
                
        if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote ){
            
            curr_strBuffer.append('=');
            
        }else if(fg_read_attr_name){
            
            fg_read_attr_name = false;
            fg_after_read_attr_name = false;
            fg_before_read_attr_value = true;
            // Storing the name here covers "a=", where no whitespace handler has stored it.
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();            
            
        }else if(fg_after_read_attr_name){
            
            // The name was already stored by a whitespace handler.
            fg_after_read_attr_name = false;
            fg_before_read_attr_value = true;
            
        }else{
            
            throwSrcParseRtExceptionWhileParsingCharStr("=", "Unexpected character.");

        }
        
    }
    
    /**
     * A single quote is literal inside a double-quoted value, opens a value after '=', and
     * otherwise closes a single-quoted value. No escape is recognized, so a single-quoted value
     * cannot contain a single quote.
     */
    private void handleSingleQuote(){
        
        if(fg_in_attr_value_double_quote){
            
            curr_strBuffer.append('\'');
            
        }else if(fg_before_read_attr_value){
            
            fg_before_read_attr_value = false;
            fg_read_attr_value = true;
            fg_in_attr_value_single_quote = true;
            
        }else if(fg_read_attr_value){
            
            // fg_read_attr_value is also true inside a double-quoted value, but that case is taken
            // by the first branch, so this branch only closes single-quoted values.
            fg_read_attr_value = false;
            fg_in_attr_value_single_quote = false;
            fg_before_read_attr_name = true;
            // Pairs the stored name with the collected value. The state goes straight to waiting
            // for a name, so "a='x'b='y'" is accepted without a space.
            curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name,curr_strBuffer.toString() );
            curr_strBuffer = new StringBuffer();
            
        }else{
            
            // For example a quote right after a name, as in "a'", lands here.
            throwSrcParseRtExceptionWhileParsingCharStr("'", "Unexpected character.");
            
        }
        
    }
    
    /**
     * Mirror of handleSingleQuote with the two quote characters swapped.
     */
    private void handleDoubleQuote(){
        
        if(fg_in_attr_value_single_quote){
            
            curr_strBuffer.append('"');
            
        }else if(fg_before_read_attr_value){
            
            fg_before_read_attr_value = false;
            fg_read_attr_value = true;
            fg_in_attr_value_double_quote = true;
            
        }else if(fg_read_attr_value){
            
            fg_read_attr_value = false;
            fg_in_attr_value_double_quote = false;
            fg_before_read_attr_name = true;            
            curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name,curr_strBuffer.toString() );
            curr_strBuffer = new StringBuffer();
            
        }else{
            
            throwSrcParseRtExceptionWhileParsingCharStr("\"", "Unexpected character.");
            
        }
        
    }

    /**
     * Handles every character except whitespace, '=' and quotes. Inside a value any character is
     * kept. Between tokens the character must start the directive name or an attribute name, and
     * within a name it must pass isAllowedCharForName.
     */
    private void handleChar(char param_char){
        
        // Values get no character check, so they may hold anything except their own closing quote.
        if(fg_read_attr_value){
                
                curr_strBuffer.append(param_char);
            
        }else{
            
            // No name is in progress, so this character has to begin a token.
            if( !fg_read_attr_name && !fg_read_page_directive_name ){
                
                if(fg_before_read_page_directive_name){
                    
                    // The flags switch before the character is checked. On failure the exception
                    // ends the parse, so the changed flags matter only to printState.
                    fg_before_read_page_directive_name = false;
                    fg_read_page_directive_name = true;
                    
                    // A name may not start with a digit: "page" passes, while "1page" or "@page"
                    // fails here.
                    if( isAllowedCharForStartingName(param_char) ){
                        
                        curr_strBuffer.append(param_char);
                        
                    }else{
                        
                        throwSrcParseRtExceptionWhileParsingCharStr("" + param_char, "Character not allowed.");
                        
                    }                    
                    
                }else if( fg_before_read_attr_name ){
                    
                    fg_before_read_attr_name = false;
                    fg_read_attr_name = true;
                    
                    if( isAllowedCharForStartingName(param_char) ){
                        
                        curr_strBuffer.append(param_char);
                        
                    }else{
                        
                        throwSrcParseRtExceptionWhileParsingCharStr("" + param_char, "Character not allowed.");
                        
                    }                    
                    
                }else{
                    
                    // Reached after a finished name or after '=', so a second bare word ("a b") or
                    // an unquoted value ("a=b") is rejected.
                    throwSrcParseRtExceptionWhileParsingCharStr("" + param_char, "Unexpected character.");
                    
                }                
                
            }else{
                
                // Later characters may also be digits, so "a1" is valid while "content-type" fails
                // at '-'.
                if( isAllowedCharForName(param_char) ){

                    curr_strBuffer.append(param_char);
                    
                }else{
                    
                    throwSrcParseRtExceptionWhileParsingCharStr("" + param_char, "Character not allowed.");
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Allows only ASCII letters, digits and underscore; any other character, including non-ASCII
     * letters, returns false.
     */
    public boolean isAllowedCharForName(char param_char){
        
        boolean ret_bool = false;
        if( ( param_char >= 'a' && param_char <= 'z' ) ||
                ( param_char >= 'A' && param_char <= 'Z' ) ||
                ( param_char >= '0' && param_char <= '9' ) ||
                param_char == '_' ){
                
                ret_bool = true;
                
        }    
        return ret_bool;
        
    }
    
    /**
     * Same as isAllowedCharForName but without digits, so names cannot begin with a digit.
     */
    public boolean isAllowedCharForStartingName(char param_char){
        
        boolean ret_bool = false;
        if( ( param_char >= 'a' && param_char <= 'z' ) ||
                ( param_char >= 'A' && param_char <= 'Z' ) ||
                param_char == '_' ){
                
                ret_bool = true;
                
        }    
        return ret_bool;
        
    }
    

    /**
     * Builds a detailed message with the last read character's position and the whole source, plus
     * a short message without them, then throws. It never returns, so code after a call to it in
     * the handlers does not run.
     */
    private void throwSrcParseRtExceptionWhileParsingCharStr(
            String param_char_str,String param_reason_str){
        String exception_msg
            =   "Page directive parse exception while parsing '" + param_char_str +
            "' at line " + strBufferReader.getPreviousCharLineNumber() + " char_col(" + 
            strBufferReader.getPreviousCharColNumber() + ")" + 
            " near =>| " + src_strBuffer.toString() + " |<= " +
            " Reason: " + param_reason_str;
        
        String simple_msg 
            = "Page directive parse exception while parsing '" + param_char_str + "'. Reason: " + param_reason_str;
        
        throw 
            new SrcParseRtException(
                    exception_msg,
                    simple_msg,
                    curr_file_name,
                    strBufferReader.getPreviousCharLineNumber(),
                    strBufferReader.getPreviousCharColNumber());
        
    }
    
    /**
     * Same as the helper above but names no character, for errors about a whole token such as the
     * directive name.
     */
    private void throwSrcParseRtException(String param_reason_str){
        String exception_msg 
            = "Page directive parse exception at line " + strBufferReader.getPreviousCharLineNumber() +  " char_col(" + 
                strBufferReader.getPreviousCharColNumber() + ")" + 
                " near =>| " + src_strBuffer.toString() + " |<= " +
                " Reason: " + param_reason_str;

        String simple_msg = "Page directive parse exception. Reason: " + param_reason_str;
        
        throw 
            new SrcParseRtException(
                    exception_msg,
                    simple_msg,
                    curr_file_name,
                    strBufferReader.getPreviousCharLineNumber(),
                    strBufferReader.getPreviousCharColNumber());
        
    }
    
    /**
     * Takes the position from the caller rather than the reader, for errors raised before any
     * character is read.
     */
    private void throwSrcParseRtExceptionAtLineNumberAndColNumber(
            String param_reason_str, int line_number, int col_number){
        String exception_msg 
            = "Page directive parse exception at line " + line_number +  " char_col(" + 
                col_number + ")" + 
                " near =>| " + src_strBuffer.toString() + " |<= " +
                " Reason: " + param_reason_str;

        String simple_msg = "Page directive parse exception. Reason: " + param_reason_str;
        
        throw 
            new SrcParseRtException(exception_msg, simple_msg, curr_file_name, line_number, col_number);
        
    }
    
    /**
     * Prints all nine state flags, one per line, to show where a failed parse stopped.
     */
    public void printState(PrintStream outStream){
        
        outStream.println("fg_before_read_page_directive_name=" + fg_before_read_page_directive_name);
        outStream.println("fg_read_page_directive_name=" + fg_read_page_directive_name);
        outStream.println("fg_before_read_attr_name=" + fg_before_read_attr_name);
        outStream.println("fg_read_attr_name=" + fg_read_attr_name);
        outStream.println("fg_after_read_attr_name=" + fg_after_read_attr_name);
        outStream.println("fg_before_read_attr_value=" + fg_before_read_attr_value);
        outStream.println("fg_read_attr_value=" + fg_read_attr_value);
        outStream.println("fg_in_attr_value_single_quote=" + fg_in_attr_value_single_quote);
        outStream.println("fg_in_attr_value_double_quote=" + fg_in_attr_value_double_quote);
    }
    
    /**
     * Parses a fixed sample and prints either the tree or, on failure, the flag state and stack
     * trace. With this sample the '@' before "page" starts the directive name and fails
     * isAllowedCharForStartingName, so the failure path runs.
     */
    public static void main(String[] args){
        
        String source="<%@ @page content_type=\"text/html;charset=Shift_JIS\" %>";
        
        PageDirectiveNodeParser pageDirectiveNodeParser = new PageDirectiveNodeParser();
        
        try{
            PageDirectiveNodeImpl pageDirectiveNodeImpl 
                = pageDirectiveNodeParser.parse(new StringBuffer(source),"test",1,0);
            pageDirectiveNodeImpl.printTreeVerb(System.out);
        }catch(Exception e){
            pageDirectiveNodeParser.printState(System.out);
            e.printStackTrace();
        }        
    }
    
}
