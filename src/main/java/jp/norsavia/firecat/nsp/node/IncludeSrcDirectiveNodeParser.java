/*
 * Parses one include-source directive such as <%#include src="x"%> into an
 * IncludeSrcDirectiveNodeImpl whose attributes are the quoted name/value pairs. parse resets the
 * fields, skips the three opening characters, then hands each remaining character except the last
 * two to a handler chosen by character class. The handlers share the fg_ flags as a state machine,
 * collect the current token in curr_strBuffer and move to the next state. Any handler may stop the
 * parse through the two throw helpers, which report the reader's position and the whole source
 * text. All state lives in fields, so calls on one instance must not overlap.
 */
package jp.norsavia.firecat.nsp.node;

import java.io.PrintStream;

import jp.norsavia.firecat.nsp.SrcParseRtException;
import jp.norsavia.util.LineColTrackingStringBufferReader;

public class IncludeSrcDirectiveNodeParser {
    
    /**
     * Start-state flags; reset() sets the second one to false, so every parse begins with only
     * fg_before_read_include_src_directive_name set.
     */
    boolean fg_before_read_include_src_directive_name = true;
    boolean fg_read_include_src_directive_name = true;
    
    /**
     * Attribute-name phases: waiting for a name, inside a name, and after a name ended by
     * whitespace but before its '='.
     */
    boolean fg_before_read_attr_name = false;
    boolean fg_read_attr_name = false;
    boolean fg_after_read_attr_name = false;
    
    /**
     * Value phases: after '=' waiting for the opening quote, and inside a quoted value;
     * fg_read_attr_value is always set and cleared together with one of the two quote flags below.
     */
    boolean fg_before_read_attr_value = false;
    boolean fg_read_attr_value = false;
    
    /**
     * Which quote opened the value; a quote of the other kind is then kept as literal text.
     */
    boolean fg_in_attr_value_single_quote = false;
    boolean fg_in_attr_value_double_quote = false;
    
    
    /**
     * The node being built; each closed value is stored on it with setAttribute.
     */
    IncludeSrcDirectiveNodeImpl curr_includeSrcDirectiveNodeImpl = null;
    
    /**
     * src_strBuffer is the whole source, kept only to quote it in error messages; curr_strBuffer
     * collects the token being read and is replaced by a new buffer each time a token ends.
     */
    StringBuffer src_strBuffer = null;
    StringBuffer curr_strBuffer = null;
    /**
     * Name of the attribute whose value is being read, held until the closing quote;
     * curr_file_name is passed to any SrcParseRtException.
     */
    String curr_attr_name = "";
    String curr_file_name = "";
    
    /**
     * Created per parse from the source and the caller's starting line and column, which the error
     * helpers use to report positions.
     */
    LineColTrackingStringBufferReader strBufferReader = null;

    
    /**
     * Returns every field to the start state; parse calls it first, so an earlier failed parse
     * leaves nothing behind.
     */
    private void reset() {
        fg_before_read_include_src_directive_name = true;
        fg_read_include_src_directive_name = false;
        
        fg_read_attr_name = false;
        fg_before_read_attr_name = false;
        fg_after_read_attr_name = false;
        
        fg_read_attr_value = false;
        fg_before_read_attr_value = false;
        
        fg_in_attr_value_single_quote = false;
        fg_in_attr_value_double_quote = false;
        
        curr_includeSrcDirectiveNodeImpl = null;
        src_strBuffer = null;
        curr_strBuffer = new StringBuffer();
        curr_attr_name = "";
        curr_file_name = "";
        strBufferReader = null;
    }

    /**
     * Expects sourceBuffer to hold one directive that begins with the three characters <%# and
     * ends with %>, none of which reach a handler. Returns the node with one attribute per closed
     * quoted value, or throws SrcParseRtException on a syntax error; any other failure comes out
     * wrapped in RuntimeException.
     */
    public IncludeSrcDirectiveNodeImpl parse(StringBuffer sourceBuffer, 
            String curr_file_name, 
            int line_number, 
            int col_number) {
        this.reset();

        strBufferReader = new LineColTrackingStringBufferReader(sourceBuffer, 
                line_number, col_number);
        this.curr_file_name = curr_file_name;
        src_strBuffer = sourceBuffer;
        int str_length = src_strBuffer.length();
        
        curr_includeSrcDirectiveNodeImpl = new IncludeSrcDirectiveNodeImpl();
        
        char curr_char = 0;
        
        // For the sample in main (length 35) the limit is 33, so the loop reads indexes 3 to 32,
        // ending on the closing quote of the src value.
        int buff_read_length = str_length - 2; //Read until %>
        
        try {
            // These reads only move the reader past the opener, keeping its position in step with
            // the loop index.
            strBufferReader.read(); //<
            strBufferReader.read(); //%
            strBufferReader.read(); //#
            
            // Whitespace, '=' and the two quote kinds each have their own handler; every other
            // character goes to handleChar.
            for (int i = 3; i < buff_read_length; i++) {
                curr_char = (char) strBufferReader.read();
                
                switch(curr_char) {
                    case '\r':
                        handleCr();
                        break;
                    case '\n':
                        handleLf();
                        break;
                    case '\t':
                        handleHt();
                        break;
                    case ' ':
                        handleSp();
                        break;
                    case '=':
                        handleEquals();
                        break;
                    case '"':
                        handleDoubleQuote();
                        break;
                    case '\'':
                        handleSingleQuote();
                        break;
                    default:
                        handleChar(curr_char);
                        break;
                }
                
                
            }

            // Reached for input such as <%#include%>, where the name runs to the end, so the
            // "include" check in the whitespace handlers never ran either.
            if (fg_read_include_src_directive_name) {
                //The directive name was never followed by any attributes
                throwSrcParseRtException("Expecting directive attributes");
            }
        }
        catch (SrcParseRtException spre) {
            // Parse errors pass through unchanged so their message and position survive; other
            // exceptions, such as ones from the reader, are wrapped below.
            throw spre;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return curr_includeSrcDirectiveNodeImpl;
    }

    /**
     * Like the other three whitespace handlers, a carriage return is ignored between tokens, kept
     * inside a quoted value, and otherwise ends the name being read; any other state raises an
     * error.
     */
    private void handleCr() {
        if (fg_before_read_include_src_directive_name 
                || fg_before_read_attr_name 
                || fg_before_read_attr_value 
                || fg_after_read_attr_name) {
            return;
        }
        if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
            curr_strBuffer.append('\r');
            return;
        }
        
        if (fg_read_include_src_directive_name) {
            //Whitespace signifies the end of the directive name
            fg_read_include_src_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;
            
            // The directive name is compared case-sensitively, so <%#Include src="x"%> fails here.
            if (!curr_strBuffer.toString().equals("include")) {
                throwSrcParseRtException("Expecting \"include\".");
            }
            curr_strBuffer = new StringBuffer();
        }
        else if (fg_read_attr_name) {
            // Whitespace after an attribute name moves to the after-name state, where only more
            // whitespace or '=' is accepted; for "src =" the name is saved here and '=' then only
            // switches state.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", 
                    "Unexpected character.");
        }
    }
    
    /**
     * Same rules as handleCr, for a line feed; a newline inside quotes becomes part of the value.
     */
    private void handleLf() {
        if (fg_before_read_include_src_directive_name 
                || fg_before_read_attr_name 
                || fg_before_read_attr_value 
                || fg_after_read_attr_name) {
            return;
        }
        if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
            curr_strBuffer.append('\n');
            return;
        }
        
        if (fg_read_include_src_directive_name) {
            //Whitespace signifies the end of the directive name
            fg_read_include_src_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;
            
            if (!curr_strBuffer.toString().equals("include")) {
                throwSrcParseRtException("Expecting \"include\".");
            }
            curr_strBuffer = new StringBuffer();
        }
        else if (fg_read_attr_name) {
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unexpected character.");
        }
    }
    
    /**
     * Same rules as handleCr, for a tab.
     */
    private void handleHt() {
        if (fg_before_read_include_src_directive_name 
                || fg_before_read_attr_name 
                || fg_before_read_attr_value 
                || fg_after_read_attr_name) {
            return;
        }
        if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
            curr_strBuffer.append('\t');
            return;
        }
        
        if (fg_read_include_src_directive_name) {
            //Whitespace signifies the end of the directive name
            fg_read_include_src_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;
            
            if (!curr_strBuffer.toString().equals("include")) {
                throwSrcParseRtException("Expecting \"include\".");
            }
            curr_strBuffer = new StringBuffer();
        }
        else if (fg_read_attr_name) {
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", 
                    "Unexpected character.");
        }
    }
    
    /**
     * Same rules as handleCr, for a space, the usual separator between the directive name and its
     * attributes.
     */
    private void handleSp() {
        if (fg_before_read_include_src_directive_name 
                || fg_before_read_attr_name 
                || fg_before_read_attr_value 
                || fg_after_read_attr_name) {
            return;
        }
        if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
            curr_strBuffer.append(' ');
            return;
        }
        
        if (fg_read_include_src_directive_name) {
            //Whitespace signifies the end of the directive name
            fg_read_include_src_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;
            
            if (!curr_strBuffer.toString().equals("include")) {
                throwSrcParseRtException("Expecting \"include\".");
            }
            curr_strBuffer = new StringBuffer();
        }
        else if (fg_read_attr_name) {
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;
            
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("Space", "Unexpected character.");
        }
    }
    
    /**
     * '=' is literal inside quotes, ends a name written directly against it (src=), or follows a
     * name already ended by whitespace (src =); an '=' before any name, or a second '=', raises an
     * error.
     */
    private void handleEquals() {
        if (fg_in_attr_value_double_quote || fg_in_attr_value_single_quote) {
            curr_strBuffer.append('=');
            return;
        }
        
        if (fg_read_attr_name) {
            fg_read_attr_name = false;
            fg_after_read_attr_name = false;
            // Whitespace after '=' is then skipped, so src= "x" is accepted.
            fg_before_read_attr_value = true;
            
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else if (fg_after_read_attr_name) {
            fg_after_read_attr_name = false;
            fg_before_read_attr_value = true;
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("=", "Unexpected character.");
        }
    }
    
    /**
     * A single quote opens a value only right after '=' and closes a value it opened; the value is
     * then stored under curr_attr_name and the state goes back to waiting for an attribute name,
     * so several attributes may follow.
     */
    private void handleSingleQuote() {
        if (fg_in_attr_value_double_quote) {
            curr_strBuffer.append('\'');
            return;
        }
        
        if (fg_before_read_attr_value) {
            fg_before_read_attr_value = false;
            
            fg_read_attr_value = true;
            fg_in_attr_value_single_quote = true;
        }
        else if (fg_read_attr_value) {
            fg_read_attr_value = false;
            fg_in_attr_value_single_quote = false;
            fg_before_read_attr_name = true;
            
            curr_includeSrcDirectiveNodeImpl.setAttribute(
                    curr_attr_name, 
                    curr_strBuffer.toString());
            curr_strBuffer = new StringBuffer();
        }
        else {
            // A quote after a name with no '=' between them, as in src'x', lands here.
            throwSrcParseRtExceptionWhileParsingCharStr("'", "Unexpected character.");
        }
    }
    
    /**
     * Mirror of handleSingleQuote for double quotes; a double quote inside a single-quoted value
     * is kept as text, so src='a"b' gives a"b.
     */
    private void handleDoubleQuote() {
        if (fg_in_attr_value_single_quote) {
            curr_strBuffer.append('"');
            return;
        }
        
        if (fg_before_read_attr_value) {
            fg_before_read_attr_value = false;
            
            fg_read_attr_value = true;
            fg_in_attr_value_double_quote = true;
        }
        else if (fg_read_attr_value) {
            fg_read_attr_value = false;
            fg_in_attr_value_double_quote = false;
            fg_before_read_attr_name = true;
            
            curr_includeSrcDirectiveNodeImpl.setAttribute(
                    curr_attr_name, 
                    curr_strBuffer.toString());
            curr_strBuffer = new StringBuffer();
        }
        else {
            throwSrcParseRtExceptionWhileParsingCharStr("\"", "Unexpected character.");
        }
    }
    
    /**
     * Inside a value any character, including '<' or '%', is appended as is; outside, a character
     * either starts a name where one is expected or extends the name being read.
     */
    private void handleChar(char ch) {
        if (fg_read_attr_value) {
            curr_strBuffer.append(ch);
            return;
        }
        
        // Not inside a name: only the two before-name states may start one.
        if (!fg_read_attr_name && !fg_read_include_src_directive_name) {
            if (fg_before_read_include_src_directive_name) {
                fg_before_read_include_src_directive_name = false;
                fg_read_include_src_directive_name = true;
                
                // The state flips before this check, but a rejected character throws and ends the
                // parse anyway.
                if (isAllowedCharForStartingName(ch)) {
                    curr_strBuffer.append(ch);
                }
                else {
                    throwSrcParseRtExceptionWhileParsingCharStr(ch+"", "Character not allowed.");
                }
            }
            else if (fg_before_read_attr_name) {
                fg_before_read_attr_name = false;
                fg_read_attr_name = true;
                
                // Attribute names follow the same start rule as the directive name, so src2 is
                // allowed but 2src is not.
                if (isAllowedCharForStartingName(ch)) {
                    curr_strBuffer.append(ch);
                }
                else {
                    throwSrcParseRtExceptionWhileParsingCharStr(ch+"", "Character not allowed.");
                }
            }
            else {
                // A letter after a name ended by whitespace (src x) or after '=' with no quote
                // (src=x) lands here, since values must be quoted.
                throwSrcParseRtExceptionWhileParsingCharStr(ch+"", "Unexpected character.");
            }
        }
        else {
            //An attr name or the directive name
            if (isAllowedCharForName(ch)) {
                curr_strBuffer.append(ch);
            }
            else {
                // Only ASCII letters, digits and underscore may continue a name, so src-path fails
                // at '-'.
                throwSrcParseRtExceptionWhileParsingCharStr(ch+"", "Character not allowed.");
            }
        }
    }
    
    
    
    /**
     * Accepts ASCII letters, digits and underscore only; any other character, including a
     * non-ASCII letter, returns false.
     */
    public boolean isAllowedCharForName(char ch) {
        boolean ret_bool = false;
        if ((ch >= 'a' && ch <= 'z') 
                || (ch >= 'A' && ch <= 'Z') 
                || (ch >= '0' && ch <= '9') 
                || (ch == '_')) {
            ret_bool = true;
        }
        return ret_bool;
    }
    
    /**
     * Like isAllowedCharForName but without digits, so a name cannot begin with a digit.
     */
    public boolean isAllowedCharForStartingName(char ch) {
        boolean ret_bool = false;
        if ((ch >= 'a' && ch <= 'z') 
                || (ch >= 'A' && ch <= 'Z') 
                || (ch == '_')) {
            ret_bool = true;
        }
        return ret_bool;
    }
    
    
    /**
     * Builds a detailed message with the reader's line and column for the character just read and
     * the full source, plus a short message without them, then throws both with the file name and
     * position; it always throws, so handlers need no code after the call.
     */
    private void throwSrcParseRtExceptionWhileParsingCharStr(String charStr, String reason) {
        String exception_msg = "Include src directive parse exception while parsing '" + charStr + "' at line " 
                + strBufferReader.getPreviousCharLineNumber() 
                + " char_col(" + strBufferReader.getPreviousCharColNumber() + ")" 
                + " near =>| " + src_strBuffer.toString() + " |<=  Reason: " + reason;
                
        String simple_msg = "Include src directive parse exception while parsing '" + charStr 
                + "'. Reason: " + reason;
        
        throw new SrcParseRtException(exception_msg, simple_msg, this.curr_file_name, 
                strBufferReader.getPreviousCharLineNumber(), 
                strBufferReader.getPreviousCharColNumber());
    }
    
    /**
     * Same as the helper above but without naming a character; used for a wrong directive name or
     * missing attributes.
     */
    private void throwSrcParseRtException(String reason) {
        String exception_msg = "Include src directive parse exception at line " 
                + strBufferReader.getPreviousCharLineNumber() 
                + " char_col(" + strBufferReader.getPreviousCharColNumber() + ")" 
                + " near =>| " + src_strBuffer.toString() + " |<=  Reason: " + reason;
        
        String simple_msg = "Include src directive parse exception. Reason: " + reason;
        
        throw new SrcParseRtException(exception_msg, simple_msg, this.curr_file_name, 
                strBufferReader.getPreviousCharLineNumber(), 
                strBufferReader.getPreviousCharColNumber());
    }
    
    
    /**
     * Prints every state flag, one per line, to show where a failed parse stopped.
     */
    public void printState(PrintStream outStream) {
        outStream.println("fg_before_read_include_src_directive_name=" + fg_before_read_include_src_directive_name);
        outStream.println("fg_read_include_src_directive_name=" + fg_read_include_src_directive_name);
        
        outStream.println("fg_before_read_attr_name=" + fg_before_read_attr_name);
        outStream.println("fg_read_attr_name=" + fg_read_attr_name);
        outStream.println("fg_after_read_attr_name=" + fg_after_read_attr_name);
        outStream.println("fg_before_read_attr_value=" + fg_before_read_attr_value);
        
        outStream.println("fg_read_attr_value=" + fg_read_attr_value);
        
        outStream.println("fg_in_attr_value_single_quote=" + fg_in_attr_value_single_quote);
        outStream.println("fg_in_attr_value_double_quote=" + fg_in_attr_value_double_quote);
    }
    
    public static void main(String[] args) {
        String source = "<%#include src=\"include_test.inc\"%>";
        
        IncludeSrcDirectiveNodeParser includeSrcDirectiveNodeParser = 
            new IncludeSrcDirectiveNodeParser();
        
        try {
            IncludeSrcDirectiveNodeImpl includeSrcDirectiveNodeImpl = 
                includeSrcDirectiveNodeParser.parse(new StringBuffer(source), "test", 1, 0);
                includeSrcDirectiveNodeImpl.printTreeVerb(System.out);
                
        }
        catch (Exception e) {
            includeSrcDirectiveNodeParser.printState(System.out);
            e.printStackTrace();
        }
        

    }
}
