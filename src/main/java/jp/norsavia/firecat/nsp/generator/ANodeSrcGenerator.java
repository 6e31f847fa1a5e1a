/*
 * Turns a tree of DOM nodes into generated source text, written through one shared
 * ServerScriptStrBuildWriter. A caller first runs configureNode, which stores the node, the writer
 * and the per-page context, and takes the NspGenerator from that context. generateNodeSrc then
 * calls handleNode, asks the NspGenerator for a generator for each child, and configures and
 * recurses into it with the same context and writer. Last, it calls handleAfterChildNodes, so each
 * node's output wraps its children's output in document order. The static helpers rewrite strings
 * with backslash escapes and four-digit UTF-16 hex codes so they can be embedded in generated
 * code.
 */
package jp.norsavia.firecat.nsp.generator;

import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.nsp.NspGenerator;
import jp.norsavia.firecat.nsp.ServerScriptStrBuildWriter;
import jp.norsavia.util.xml.ADomNode;

/**
 *
 * <P>Title: 論理型： 「NSP即行型」（Native-Script-Page-On-The-Fly）</P>
 * <P>Description: NSP即行型エンジンでのソースファイル生成クラス</P>
 */
public abstract class ANodeSrcGenerator implements INodeSrcGenerator {
    /**
     * All four fields are set only by configureNode. Every subclass handleNode shown, and the loop
     * below, dereferences them, so generateNodeSrc fails with a NullPointerException if
     * configureNode has not run.
     */
    protected ADomNode curr_node = null;
    protected NspGenerator nspGenerator = null;
    protected ServerScriptStrBuildWriter outBuildWriter = null;
    protected NspPageGenerationContext nspPageGenerationContext = null;

    /**
     * nspPageGenerationContext must be non-null because getNspGenerator is called on it. The
     * generator is re-read from the context on every configuration, so all nodes of a page use the
     * context's current NspGenerator.
     */
    public void configureNode(ADomNode aDomNode, NspPageGenerationContext nspPageGenerationContext, ServerScriptStrBuildWriter outBuildWriter) {
        this.curr_node = aDomNode;
        this.outBuildWriter = outBuildWriter;
        this.nspPageGenerationContext = nspPageGenerationContext;
        this.nspGenerator = nspPageGenerationContext.getNspGenerator();
    }

    /**
     * 自ノードを処理した後、子ノードごとに生成クラスを取得してソースを生成する。
     */
    public void generateNodeSrc()
    {
        // Opening output comes before the children and closing output after them.
        // NspRootNodeSrcGenerator, for example, writes the start of handleRequest here and the
        // catch blocks in handleAfterChildNodes, and children's lines fall in between.
        handleNode();
        ADomNode childNode;

        // The count is read once, so children added while the loop runs are not visited.
        int child_count = curr_node.getChildNodeCount();
        for(int i = 0; i < child_count; i++)
        {
            // A child that is not an ADomNode fails this cast with a ClassCastException.
            childNode = (ADomNode)curr_node.getChildNodeAt(i);
            // The generator returned for the child gets the same context and writer as this node.
            // All output of the page therefore accumulates in one writer, depth first.
            INodeSrcGenerator chilNodeSrcGenerator = nspGenerator.getNodeSrcGeneratorForNode(childNode);
            chilNodeSrcGenerator.configureNode(childNode, nspPageGenerationContext, outBuildWriter);
            chilNodeSrcGenerator.generateNodeSrc();
        } // for(int i = 0; i < child_count; i++)

        handleAfterChildNodes();
        return;
    } // public void generateNodeSrc()

    public abstract void handleNode();
    public abstract void handleAfterChildNodes();

    /**
     * Encode to a sequence of 16-bit Unicode charaters
     * such as "\u3132\u3134".<BR>
     * 日本語文字列をエンコードを考慮した上で
     * "\u3132\u3134"のように一文字ごとの２パイトを16進数表現した
     * 文字列に変換。
     */
    public static String encodeToUnicodeEscapeSequence(String param_str)
    {
        // A null encoding makes the overload below use the string as it is, without re-decoding.
        return encodeToUnicodeEscapeSequence(param_str, null);
    }

    /**
     * Encode to a sequence of 16-bit Unicode charaters
     * such as "\u3132\u3134".<BR>
     * 日本語文字列をエンコードを考慮した上で
     * "\u3132\u3134"のように一文字ごとの２パイトを16進数表現した
     * 文字列に変換。
     */
    public static String encodeToUnicodeEscapeSequence(String param_str, String str_encoding)
    {
        if(param_str == null) {
            return null;
        }

        int str_length = param_str.length();

        String hex = "0123456789ABCDEF";
        // The capacity is only a starting size: every char becomes six output chars. For example,
        // 10 chars start with capacity 12 (10 × 1.2) but yield 60 chars.
        StringBuffer result = new StringBuffer(                            Math.round(str_length * 1.2f));

        try
        {
            String unicode_str = null;
            // Otherwise the string's bytes in the platform default charset are decoded again as
            // str_encoding, and the resulting string is what gets escaped.
            if((str_encoding == null) || (str_encoding.equals(""))) {
                unicode_str = param_str;
            }
            else {
                unicode_str = new String(param_str.getBytes(), str_encoding);
            }

            byte[] unsafe_bytes = unicode_str.getBytes("UnicodeBigUnmarked");

            for(int i = 0; i < unsafe_bytes.length; i += 2)
            {
                result.append('\\');
                result.append('u');
                // Masking with 0xf0 and 0x0f before shifting keeps negative Java bytes in range.
                // For byte 0xE3 (-29), (0xE3 & 0xf0) >> 4 is 14, giving 'E', and 0xE3 & 0x0f is 3,
                // giving '3'.
                result.append(
                        hex.charAt((unsafe_bytes[i] & 0xf0) >> 4));
                result.append(
                        hex.charAt(unsafe_bytes[i] & 0x0f));
                result.append(
                        hex.charAt((unsafe_bytes[i+1] & 0xf0) >> 4));
                result.append(
                        hex.charAt(unsafe_bytes[i+1] & 0x0f));
            } // for()
        }
        catch(UnsupportedEncodingException uee)
        {
            /* do nothing */
        }

        // An unsupported str_encoding throws before the loop, so the method returns an empty
        // string, not null.
        return result.toString();
    } // public static String encodeToUnicodeEscapeSequence(String param_str, String str_encoding)


    /**
     * Encode to a sequence of 16-bit Unicode charaters
     * such as "\u3132\u3134".<BR>
     * 日本語文字列をエンコードを考慮した上で
     * "\u3132\u3134"のように一文字ごとの２パイトを16進数表現した
     * 文字列に変換。
     */
    public static String encodeToJsUnicodeEscapeSequence(String param_str)
    {
        if(param_str == null) {
            return null;
        }

        int str_length = param_str.length();

        String hex = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(Math.round(str_length * 1.2f));

        try
        {
            // Printable ASCII other than '"' and '\\' is copied. Newline, tab, quote, backslash
            // and carriage return get one-backslash escapes such as \n and \". Every other char
            // becomes two backslashes, 'u' and four hex digits.
            String unicode_str = param_str;
            byte[] unsafe_bytes = unicode_str.getBytes("UnicodeBigUnmarked");

            for(int i = 0; i < str_length; i++)
            {
                char curr_char = param_str.charAt(i);
                // isPrintableAsciiChar accepts 32 through 126, so space is copied and DEL and
                // control chars are escaped.
                if(isPrintableAsciiChar(curr_char)
                        && (curr_char != '"') && (curr_char != '\\'))
                {
                    result.append(curr_char);
                }
                else
                {
                    if(curr_char == '\n') {
                        result.append('\\');
                        result.append('n');
                    }
                    else if(curr_char == '\t') {
                        result.append('\\');
                        result.append('t');
                    }
                    else if(curr_char == '"') {
                        result.append('\\');
                        result.append('"');
                    }
                    else if(curr_char == '\\') {
                        result.append('\\');
                        result.append('\\');
                    }
                    else if(curr_char == '\r') {
                        result.append('\\');
                        result.append('r');
                    }
                    else {
                        // Because UTF-16BE gives two bytes per char, char i's bytes sit at 2i and
                        // 2i+1. For example, i = 3 reads bytes 6 and 7.
                        int byte_ptr = i * 2;
                        result.append('\\');
                        result.append('\\');
                        result.append('u');
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr] & 0x0f));
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr+1] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr+1] & 0x0f));
                    }
                }
            } // for(int i = 0; i < str_length; i++)
        }
        catch(UnsupportedEncodingException uee)
        {
            /* do nothing */
        }

        return result.toString();
    } // public static String encodeToJsUnicodeEscapeSequence(String str)

    /**
     * Encode to a sequence of 16-bit Unicode charaters
     * such as "\u3132\u3134". It will be a valid script
     * string.<BR>
     * 日本語文字列をエンコードを考慮した上で
     * "\u3132\u3134"のように一文字ごとの２パイトを16進数表現した
     * 文字列に変換。実際のスクリプトコードでの文字列となる。
     */
    public static String encodeToJsUnicodeEscapeSequenceForJsString(String param_str)
    {
        if(param_str == null) {
            return null;
        }

        int str_length = param_str.length();

        String hex = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(Math.round(str_length * 1.2f));

        try
        {
            String unicode_str = param_str;
            byte[] unsafe_bytes = unicode_str.getBytes("UnicodeBigUnmarked");

            for(int i = 0; i < str_length; i++)
            {
                char curr_char = param_str.charAt(i);
                if(isPrintableAsciiChar(curr_char)
                        && (curr_char != '"') && (curr_char != '\\'))
                {
                    result.append(curr_char);
                }
                else
                {
                    if(curr_char == '\n') {
                        result.append('\\');
                        result.append('\\');
                        result.append('n');
                    }
                    else if(curr_char == '\t') {
                        result.append('\\');
                        result.append('\\');
                        result.append('t');
                    }
                    else if(curr_char == '"') {
                        // A quote becomes three backslashes and a quote; a backslash, handled
                        // next, becomes four backslashes.
                        result.append('\\');
                        result.append('\\');
                        result.append('\\');
                        result.append('"');
                    }
                    else if(curr_char == '\\') {
                        result.append('\\');
                        result.append('\\');
                        result.append('\\');
                        result.append('\\');
                    }
                    else if(curr_char == '\r') {
                        result.append('\\');
                        result.append('\\');
                        result.append('r');
                    }
                    else {
                        int byte_ptr = i * 2;
                        result.append('\\');
                        result.append('\\');
                        result.append('u');
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr] & 0x0f));
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr+1] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr+1] & 0x0f));
                    }
                }
            } // for(int i = 0; i < str_length; i++)
        }
        catch(UnsupportedEncodingException uee)
        {
            /* do nothing */
        }

        return result.toString();
    } // public static String encodeToJsUnicodeEscapeSequenceForJsString(String str)


    public static StringBuffer encodeStrBufferToJsUnicodeEscapeSequence(StringBuffer strBuffer)
    {
        if(strBuffer == null) {
            return null;
        }

        int str_length = strBuffer.length();

        String hex = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(Math.round(str_length * 1.2f));

        try
        {
            String unicode_str = new String(strBuffer);
            byte[] unsafe_bytes = unicode_str.getBytes("UnicodeBigUnmarked");

            for(int i = 0; i < str_length; i++)
            {
                char curr_char = strBuffer.charAt(i);
                if(isPrintableAsciiChar(curr_char)
                        && (curr_char != '"') && ((curr_char != '\\')))
                {
                    result.append(curr_char);
                }
                else
                {
                    if(curr_char == '\n') {
                        result.append('\\');
                        result.append('n');
                    }
                    else if(curr_char == '\t') {
                        result.append('\\');
                        result.append('t');
                    }
                    else if(curr_char == '"') {
                        result.append('\\');
                        result.append('"');
                    }
                    else if(curr_char == '\r') {
                        result.append('\\');
                        result.append('r');
                    }
                    else {
                        int byte_ptr = i * 2;
                        // Unlike the String variants above, this hex escape starts with a single
                        // backslash.
                        result.append('\\');
                        result.append('u');
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr] & 0x0f));
                        result.append(
                                hex.charAt((unsafe_bytes[byte_ptr+1] & 0xf0) >> 4));
                        result.append(
                                hex.charAt(unsafe_bytes[byte_ptr+1] & 0x0f));
                    }
                }
            } // for(int i = 0; i < str_length; i++)
        }
        catch(UnsupportedEncodingException uee)
        {
            /* do nothing */
        }
        return result;
    } // public static StringBuffer encodeStrBufferToJsUnicodeEscapeSequence(StringBuffer strBuffer)



    /**
     * Encode to a sequence of 16-bit Unicode charaters
     * such as "\u3132\u3134".<BR>
     * 日本語文字列をエンコードを考慮した上で
     * "\u3132\u3134"のように一文字ごとの２パイトを16進数表現した
     * 文字列に変換。
     */
    public static StringBuffer encodeToUnicodeEscapeSequence(StringBuffer strBuffer)
    {
        if(strBuffer == null) {
            return null;
        }

        int str_length = strBuffer.length();

        String hex = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(Math.round(str_length * 1.2f));

        try
        {
            String unicode_str = new String(strBuffer);
            byte[] unsafe_bytes = unicode_str.getBytes("UnicodeBigUnmarked");

            for(int i = 0; i < str_length; i++)
            {
                char curr_char = strBuffer.charAt(i);
                if(isAsciiChar(curr_char))
                {
                    result.append(curr_char);
                }
                else
                {
                    int byte_ptr = i * 2;
                    result.append('\\');
                    result.append('u');
                    result.append(
                            hex.charAt((unsafe_bytes[byte_ptr] & 0xf0) >> 4));
                    result.append(
                            hex.charAt(unsafe_bytes[byte_ptr] & 0x0f));
                    result.append(
                            hex.charAt((unsafe_bytes[byte_ptr+1] & 0xf0) >> 4));
                    result.append(
                            hex.charAt(unsafe_bytes[byte_ptr+1] & 0x0f));
                } // else()
            } // for(int i = 0; i < str_length; i++)
        }
        catch(UnsupportedEncodingException uee)
        {
            /* do nothing */
        }
        return result;
    } // public static StringBuffer encodeToUnicodeEscapeSequence(StringBuffer strBuffer)

    public static boolean isPrintableAsciiChar(char param_char)
    {
        // The range is space (32) through '~' (126).
        if((param_char > 31) && (param_char < 127))
        {
            return true;
        }
        return false;
    }

    public static boolean isAsciiChar(char param_char)
    {
        // char is unsigned, so this covers exactly 0 through 127.
        if((param_char < 128))
        {
            return true;
        }
        return false;
    }
}
