/*
 * Scans a string one character at a time and splits it into two buffers: text outside a tag goes
 * to bodyOutBuff, and text after a '<' goes to tagDefBuff. parse appends ordinary characters
 * itself and hands '<', '>' and '/' to handleLt, handleGt and handleSlash, which share the buffers
 * and fg_in_tag with it. The buffers are created once in the constructor and parse never clears
 * them, so repeated calls keep appending.
 */
package jp.norsavia.firecat.nsp;

import java.io.IOException;
import java.io.StringReader;

import jp.norsavia.util.StrAttrContext;

public class TestParser {
    StringBuffer bodyOutBuff = null;
    StringBuffer tagDefBuff = null;
    boolean fg_in_tag = false;
    boolean fg_in_ending_tag = false;
    boolean fg_in_bodyless_tag = false;

    public TestParser() {
        bodyOutBuff = new StringBuffer();
        tagDefBuff = new StringBuffer();
    }

    public String parse(String source) {
        StringReader srcReader = new StringReader(source);
        char curr_char = ' ';
        int read_char;
        try {
            // read() returns -1 at the end of the string, so every character, including '\0',
            // passes through the switch.
            while ((read_char = srcReader.read()) != -1) {
                curr_char = (char)read_char;
                switch (curr_char) {
                    case '<' : {
                        handleLt();
                        break;
                    }
                    case '>' : {
                        handleGt();
                        break;
                    }
                    case '/' : {
                        handleSlash();
                        break;
                    }
                    default : {
                        if(fg_in_tag) {
                            tagDefBuff.append(curr_char);
                        }
                        else {
                            bodyOutBuff.append(curr_char);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // TODO:write handler
            return null;
        }
        return null;
    }

    public void handleLt() {

        // A second '<' while inside a tag turns the pending tag text back into body text. For
        // example, "a<b<c" leaves the body as "a<b" and the tag buffer as "c", with fg_in_tag
        // still true.
        if(fg_in_tag) {
            bodyOutBuff.append('<');
            bodyOutBuff.append(tagDefBuff.toString());
            tagDefBuff = new StringBuffer();
        }
        else {
            fg_in_tag = true;
        }

    }

    public void handleGt() {
        // A '>' reaches the body only outside a tag; inside one, it is stored nowhere.
        if(!fg_in_tag) {
            bodyOutBuff.append('>');
        }
    }

    public void handleSlash() {
        boolean fg_in_ending_tag = false;
        boolean fg_in_bodyless_tag = false;

        if(!fg_in_tag) {
            bodyOutBuff.append('/');
        }
    }

    public void handleStartTag(String name, StrAttrContext tagAttrContext) {

    }

    public void handleEndtTag(String name, String body) {

    }

    public static void main(String[] args) {
        String source = "<html><%=\"hello world!\"%></html>";

    }
}
