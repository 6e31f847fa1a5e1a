/*
 * Parses the text of one server tag, such as <nsp:Name attr="v" />, into a ServerTagNodeImpl
 * holding a prefix, a local name and quoted attributes. parse resets the per-call fields and trims
 * the closing '>' (for a self-closing tag, everything from the last '/'). It then skips the
 * opening '<' and feeds each character to a handler chosen by the kind of character. The handlers
 * share boolean state flags, the current token buffer and the pending attribute name, and store
 * each token on the node as it ends. A character not allowed in the current state raises a
 * SrcParseRtException with the file, line and column.
 */
package jp.norsavia.firecat.nsp.node;

import java.io.PrintStream;

import jp.norsavia.firecat.nsp.SrcParseRtException;
import jp.norsavia.util.LineColTrackingStringBufferReader;

public class ServerTagNodeParser {
  /**
   * State flags. Each transition clears the flag it leaves and sets the next one, so after reset
   * one flag is set at a time. The exception is an open value, where fg_read_attr_value is set
   * together with exactly one of the two quote flags. The fg_before_ and fg_after_ flags are
   * waiting states in which whitespace is skipped.
   */
  boolean fg_before_read_tag_prefix = true;
  boolean fg_read_tag_prefix = true;
  boolean fg_read_tag_local_name = false;
  boolean fg_before_read_attr_name = false;
  boolean fg_read_attr_name = false;
  boolean fg_after_read_attr_name = false;
  boolean fg_before_read_attr_value = false;
  boolean fg_read_attr_value = false;
  boolean fg_in_attr_value_single_quote = false;
  boolean fg_in_attr_value_double_quote = false;
  /**
   * Node built by the current parse and returned at its end.
   */
  ServerTagNodeImpl curr_serverTagNodeImpl = null;
  /**
   * src_strBuffer and curr_file_name are read only when building error messages.
   */
  StringBuffer src_strBuffer = null;
  /**
   * Characters of the token now being read; replaced with a fresh buffer whenever a token is
   * stored.
   */
  StringBuffer curr_strBuffer = null;
  /**
   * Holds an attribute name from the end of the name until the closing quote of its value, where
   * the pair is stored.
   */
  String curr_attr_name = "";
  String curr_file_name = "";
  /**
   * Supplies the characters one at a time and the line and column used in error reports.
   */
  LineColTrackingStringBufferReader strBufferReader = null;

  /**
   * Restores the start state so one instance can parse several tags in turn. Unlike its field
   * initializer, fg_read_tag_prefix starts false here, so only the first non-whitespace character
   * moves into prefix reading.
   */
  private void reset(){
    fg_before_read_tag_prefix = true;
    fg_read_tag_prefix = false;  fg_read_tag_local_name = false;
    fg_read_attr_name = false; fg_before_read_attr_name = false;
    fg_after_read_attr_name = false; fg_before_read_attr_value = fg_read_attr_value = false;
    fg_in_attr_value_single_quote = fg_in_attr_value_double_quote = false;
    curr_serverTagNodeImpl = null;
    src_strBuffer = null;
    curr_strBuffer = new StringBuffer();
    curr_attr_name = "";
    curr_file_name = "";
    strBufferReader = null;
  }

  /**
   * Parses one complete tag string whose first character is the opening '<' and whose last is '>'.
   * line_number and col_number give the position of its first character for error reports. All
   * state lives in fields, so calls on one instance must not overlap.
   */
  public ServerTagNodeImpl parse(StringBuffer param_strBuffer, String curr_file_name, int line_number
      , int col_number, boolean fg_is_single_tag
  ){
    char curr_char;
    reset();
    strBufferReader = new LineColTrackingStringBufferReader(param_strBuffer, line_number, col_number);
    this.curr_file_name = curr_file_name;
    src_strBuffer = param_strBuffer;
    int str_length = param_strBuffer.length();
    curr_serverTagNodeImpl = new ServerTagNodeImpl();
    // Leaves out the last character, the closing '>'.
    int buff_read_length = str_length - 1;
    // For a self-closing tag, scan back from just before '>' to the last '/' and stop reading
    // there. For example, "<a:b/>" has length 6, the scan finds '/' at index 4, and the loop reads
    // indexes 1 to 3, "a:b". If no '/' is found the limit becomes 0 and nothing after '<' is read.
    if(fg_is_single_tag){
      int backslash_char_ptr = 0;
      for(int i = buff_read_length -1; 0 <=i; --i){
        if(param_strBuffer.charAt(i) == '/'){
          backslash_char_ptr = i; break;
        }
      }
      buff_read_length = backslash_char_ptr;
    }

    try {
      // skip the opening '<'
      strBufferReader.read();
      // i only counts characters so reading stops before index buff_read_length; the reader moves
      // on by one character per read.
      for(int i=1; i < buff_read_length; ++i){
        curr_char = (char)strBufferReader.read();
        switch (curr_char){
          case ' ':
            handleSp();
            break;

          case '\t':
            handleHt();
            break;

          case '\n':
            handleLf();
            break;

          case '\r':
            handleCr();
            break;

          case ':':
            handleColon();
            break;

          case '"':
            handleDoubleQuote();
            break;

          case '\'':
            handleSingleQuote();
            break;

          case '=':
            handleEquals();
            break;

          default:
            handleChar(curr_char);

        }
      }
      // A tag with no attributes ends while its local name is still being read, with no whitespace
      // after it to store the name, so it is stored here.
      if(fg_read_tag_local_name) {
        fg_read_tag_local_name = false;
        fg_read_attr_name = false;
        fg_before_read_attr_name = true;
        curr_serverTagNodeImpl.setNodeLocalName(curr_strBuffer.toString());
      }
    } catch (SrcParseRtException spre){ throw spre; }
    catch (Exception e){  throw new RuntimeException(e); }

    return curr_serverTagNodeImpl;
  }

  /**
   * Inside a quoted value a colon is plain text. Otherwise it is accepted only to end the prefix,
   * and this is the only way the parser reaches the local-name state.
   */
  private void handleColon() {
    if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
      curr_strBuffer.append(':');
    } else {
      if (fg_read_tag_prefix) {
        fg_read_tag_prefix = false;
        fg_read_tag_local_name = true;
        curr_serverTagNodeImpl.setPrefix(curr_strBuffer.toString());
        curr_strBuffer = new StringBuffer();
      } else {
        throwSrcParseRtExceptionWhileParsingCharStr(":", "Unexpected character.");
      }
    }
  }

  /**
   * Whitespace is skipped in any waiting state and kept inside a quoted value. Otherwise it ends
   * the local name or an attribute name, and anywhere else it is an error, so "<nsp :x>" fails on
   * the space after the prefix. handleLf, handleHt and handleSp apply the same rules to their own
   * character.
   */
  private void handleCr() {
    if (!fg_before_read_tag_prefix && !fg_before_read_attr_name
        && !fg_before_read_attr_value && !fg_after_read_attr_name) {
      if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
        curr_strBuffer.append('\r');
      } else {
        if (fg_read_tag_local_name) {
          fg_read_tag_local_name = false;
          fg_read_attr_name = false;
          fg_before_read_attr_name = true;
          curr_serverTagNodeImpl.setNodeLocalName(curr_strBuffer.toString());
          curr_strBuffer = new StringBuffer();
        } else if (fg_read_attr_name) {
          fg_read_attr_name = false;
          fg_after_read_attr_name = true;
          curr_attr_name = curr_strBuffer.toString();
          curr_strBuffer = new StringBuffer();
        } else {
          throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Unexpected character.");
        }
      }
    }
  }

  private void handleLf() {
    if (!fg_before_read_tag_prefix && !fg_before_read_attr_name
        && !fg_before_read_attr_value && !fg_after_read_attr_name) {
      if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
        curr_strBuffer.append('\n');
      } else {
        if (fg_read_tag_local_name) {
          fg_read_tag_local_name = false;
          fg_read_attr_name = false;
          fg_before_read_attr_name = true;
          curr_serverTagNodeImpl.setNodeLocalName(curr_strBuffer.toString());
          curr_strBuffer = new StringBuffer();
        } else if (fg_read_attr_name) {
          fg_read_attr_name = false;
          fg_after_read_attr_name = true;
          curr_attr_name = curr_strBuffer.toString();
          curr_strBuffer = new StringBuffer();
        } else {
          throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unexpected character.");
        }
      }
    }
  }

  private void handleHt() {
    if (!fg_before_read_tag_prefix && !fg_before_read_attr_name
        && !fg_before_read_attr_value && !fg_after_read_attr_name) {
      if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
        curr_strBuffer.append('\t');
      } else {
        if (fg_read_tag_local_name) {
          fg_read_tag_local_name = false;
          fg_read_attr_name = false;
          fg_before_read_attr_name = true;
          curr_serverTagNodeImpl.setNodeLocalName(curr_strBuffer.toString());
          curr_strBuffer = new StringBuffer();
        } else if (fg_read_attr_name) {
          fg_read_attr_name = false;
          fg_after_read_attr_name = true;
          curr_attr_name = curr_strBuffer.toString();
          curr_strBuffer = new StringBuffer();
        } else {
          throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", "Unexpected character.");
        }
      }
    }
  }

  /**
   * In the sample in main, the space after "SetSessionAttr" stores the local name. The space after
   * "name" moves to the after-name state, and the one after '=' is skipped.
   */
  private void handleSp() {
    if (!fg_before_read_tag_prefix && !fg_before_read_attr_name
        && !fg_before_read_attr_value && !fg_after_read_attr_name
    ) {
      if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
        curr_strBuffer.append(' ');
      } else {
        if (fg_read_tag_local_name) {
          fg_read_tag_local_name = false;
          fg_read_attr_name = false;
          fg_before_read_attr_name = true;
          curr_serverTagNodeImpl.setNodeLocalName(curr_strBuffer.toString());
          curr_strBuffer = new StringBuffer();
        } else if (fg_read_attr_name) {
          fg_read_attr_name = false;
          fg_after_read_attr_name = true;
          curr_attr_name = curr_strBuffer.toString();
          curr_strBuffer = new StringBuffer();
        } else {
          throwSrcParseRtExceptionWhileParsingCharStr("Space", "Unexpected character.");
        }
      }
    }
  }

  /**
   * '=' either ends an attribute name directly ("name=") or follows whitespace after it ("name
   * ="); both lead to waiting for an opening quote. An unquoted value is refused later, because a
   * plain character in that waiting state falls to the last branch of handleChar.
   */
  private void handleEquals() {
    if(fg_in_attr_value_double_quote || fg_in_attr_value_single_quote){
      curr_strBuffer.append('=');
    } else {
      if (fg_read_attr_name) {
        fg_read_attr_name = false;
        fg_after_read_attr_name = false;
        fg_before_read_attr_value = true;
        curr_attr_name = curr_strBuffer.toString();
        curr_strBuffer = new StringBuffer();
      } else if (fg_after_read_attr_name) {
        fg_after_read_attr_name = false;
        fg_before_read_attr_value = true;
      } else {
        throwSrcParseRtExceptionWhileParsingCharStr("=", "Unexpected character.");
      }
    }
  }

  /**
   * Inside a double-quoted value a single quote is text. Otherwise it opens a value after '=' or
   * closes a single-quoted one, storing curr_attr_name with the collected text. No escape is
   * handled, so a value cannot contain its own quote character.
   */
  private void handleSingleQuote() {
    if(fg_in_attr_value_double_quote){
      curr_strBuffer.append('\'');
    } else if(fg_before_read_attr_value){
      fg_before_read_attr_value = false;
      fg_read_attr_value = true;
      fg_in_attr_value_single_quote = true;
    } else if(fg_read_attr_value) {
      fg_read_attr_value = false;
      fg_in_attr_value_single_quote = false;
      fg_before_read_attr_name = true;
      curr_serverTagNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
      curr_strBuffer = new StringBuffer();
    } else {
      throwSrcParseRtExceptionWhileParsingCharStr("\'", "Unexpected character.");
    }
  }

  /**
   * Mirrors handleSingleQuote with the quote characters swapped, so value="it's" keeps the
   * apostrophe as text.
   */
  private void handleDoubleQuote() {
    if(fg_in_attr_value_single_quote){
      curr_strBuffer.append('"');
    } else if(fg_before_read_attr_value){
      fg_before_read_attr_value = false;
      fg_read_attr_value = true;
      fg_in_attr_value_double_quote = true;
    } else if(fg_read_attr_value) {
      fg_read_attr_value = false;
      fg_in_attr_value_double_quote = false;
      fg_before_read_attr_name = true;
      curr_serverTagNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
      curr_strBuffer = new StringBuffer();
    } else {
      throwSrcParseRtExceptionWhileParsingCharStr("\"", "Unexpected character.");
    }
  }

  /**
   * Plain characters are kept verbatim inside a value and checked against the name rules while
   * reading a name. They start the prefix or an attribute name when one is awaited. After a
   * closing quote a new attribute name may begin with no whitespace, because the state already
   * waits for a name.
   */
  private void handleChar(char param_char) {
    if(fg_read_attr_value){
      curr_strBuffer.append(param_char);
    } else if(fg_read_attr_name || fg_read_tag_prefix || fg_read_tag_local_name){
      if(isAllowedCharForName(param_char)){
        curr_strBuffer.append(param_char);
      } else {
        throwSrcParseRtExceptionWhileParsingCharStr(param_char+"", "Character not allowed.");
      }
    } else if(fg_before_read_tag_prefix){
      fg_before_read_tag_prefix = false;
      fg_read_tag_prefix = true;
      if(isAllowedCharForStartingName(param_char)){
        curr_strBuffer.append(param_char);
      } else {
        throwSrcParseRtExceptionWhileParsingCharStr(param_char+"",
            "Character not allowed.");
      }
    } else if(fg_before_read_attr_name) {
      fg_before_read_attr_name = false;
      fg_read_attr_name = true;
      if(isAllowedCharForStartingName(param_char)){
        curr_strBuffer.append(param_char);
      } else {
        throwSrcParseRtExceptionWhileParsingCharStr(param_char+"",
            "Character not allowed.");
      }
    } else {
      throwSrcParseRtExceptionWhileParsingCharStr(param_char+"", "Unexpected character.");
    }
  }

  /**
   * Accepts ASCII letters, digits and underscore only; '-' and '.' are refused, so a local name
   * such as "Set-Attr" fails.
   */
  public boolean isAllowedCharForName(char param_char){
    boolean ret_bool = false;
    if( ('a' <= param_char && param_char <= 'z')
      ||('A' <= param_char && param_char <= 'Z')
      ||('0' <= param_char && param_char <= '9')
      || param_char == '_'
    ){
      ret_bool = true;
    }
    return ret_bool;
  }

  /**
   * Same set as isAllowedCharForName without digits, so "1a" cannot start a prefix, local name or
   * attribute name.
   */
  public boolean isAllowedCharForStartingName(char param_char){
    boolean ret_bool = false;
    if( ('a' <= param_char && param_char <= 'z')
        ||('A' <= param_char && param_char <= 'Z')
        || param_char == '_'
        ){
      ret_bool = true;
    }
    return ret_bool;
  }


  /**
   * Takes the line and column from the reader's previous-character position. The detailed message
   * quotes the whole tag text, and the simple one names only the character and reason.
   */
  private void throwSrcParseRtExceptionWhileParsingCharStr(String param_char_str, String param_reason_str) {
    String exception_msg = "Server Tag parse exception while parsing '"+param_char_str
        + "' at line "+ strBufferReader.getPreviousCharLineNumber() + " char_col(" +strBufferReader.getPreviousCharColNumber() + ") "
        + "near =>| " +  src_strBuffer.toString()
        + " |<="
        + "  Reason: " + param_reason_str;
    String simple_msg = "Server Tag parse exception while parsing '"+param_char_str +"'. Reason: "+param_reason_str;
    throw new SrcParseRtException(exception_msg,  simple_msg, curr_file_name, strBufferReader.getPreviousCharLineNumber(), strBufferReader.getPreviousCharColNumber());
  }

  /**
   * Same report without a character, for errors that are not tied to one character.
   */
  private void throwSrcParseRtException(String param_reason_str) {
    String exception_msg = "Server Tag parse exception at line "+ strBufferReader.getPreviousCharLineNumber() + " char_col(" +strBufferReader.getPreviousCharColNumber() + ") "
        + "near =>| " +  src_strBuffer.toString()
        + " |<="
        + "  Reason: " + param_reason_str;
    String simple_msg = "Server Tag parse exception. Reason: "+param_reason_str;
    throw new SrcParseRtException(exception_msg,  simple_msg, curr_file_name, strBufferReader.getPreviousCharLineNumber(), strBufferReader.getPreviousCharColNumber());

  }

  /**
   * Prints only the flags, not the buffers or names, to show which state the parser was in.
   */
  public void printState(PrintStream outStream) {
    outStream.println("fg_before_read_tag_prefix="+fg_before_read_tag_prefix);
    outStream.println("fg_read_tag_prefix="+fg_read_tag_prefix);
    outStream.println("fg_read_tag_local_name="+fg_read_tag_local_name);
    outStream.println("fg_before_read_attr_name="+fg_before_read_attr_name);
    outStream.println("fg_read_attr_name="+fg_read_attr_name);
    outStream.println("fg_after_read_attr_name="+fg_after_read_attr_name);
    outStream.println("fg_before_read_attr_value="+fg_before_read_attr_value);
    outStream.println("fg_read_attr_value="+fg_read_attr_value);
    outStream.println("fg_in_attr_value_single_quote="+fg_in_attr_value_single_quote);
    outStream.println("fg_in_attr_value_double_quote="+fg_in_attr_value_double_quote);
  }

  public static void main(String[] args){

    // The space after '<' is skipped because the parser starts in the waiting state before the
    // prefix.
    String source = "< nsp:SetSessionAttr name = \"event_name\" value=\"initial_test\" />";
    ServerTagNodeParser serverTagNodeParser = new ServerTagNodeParser();
    try {
      ServerTagNodeImpl serverTagNodeImpl = serverTagNodeParser
          .parse(new StringBuffer(source), "test", 0, 25, true);
      serverTagNodeImpl.printTreeVerb(System.out);


    } catch (Exception e){

      serverTagNodeParser.printState(System.out);
      e.printStackTrace();
    }
    
    
  }
}
