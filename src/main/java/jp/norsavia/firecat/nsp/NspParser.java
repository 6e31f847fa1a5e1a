/*
 * Turns an NSP source file into a node tree by reading it one character at a time through a state
 * machine driven by boolean flags. parseSrcFile first checks line one for a page directive that
 * names a charset and may reopen the file with it. It then passes each character to a handle
 * method chosen by that character. The handlers set or clear flags in curr_stateContext and, when
 * a construct closes, call a builder that turns curr_strBuffer into a node under curr_parentNode.
 * Server start tags push the flag context on parseStateContextStack and stay the parent until
 * their end tag pops it. An include directive saves the per-file fields on fileStateContextStack
 * and switches to the included file, and readNextChar restores them when that file ends.
 */
package jp.norsavia.firecat.nsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.nsp.node.ClientTextNodeImpl;
import jp.norsavia.firecat.nsp.node.IncludeSrcDirectiveNodeImpl;
import jp.norsavia.firecat.nsp.node.IncludeSrcDirectiveNodeParser;
import jp.norsavia.firecat.nsp.node.NspRootNodeImpl;
import jp.norsavia.firecat.nsp.node.PageDirectiveNodeImpl;
import jp.norsavia.firecat.nsp.node.PageDirectiveNodeParser;
import jp.norsavia.firecat.nsp.node.PrintExpressionNodeImpl;
import jp.norsavia.firecat.nsp.node.PrintExpressionNodeParser;
import jp.norsavia.firecat.nsp.node.ServerCommentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFragmentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFragmentNodeParser;
import jp.norsavia.firecat.nsp.node.ServerScriptFunctionFragmentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFunctionFragmentNodeParser;
import jp.norsavia.firecat.nsp.node.ServerTagNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerTagNodeParser;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.BoolAttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.LineColTrackingBufferedReader;
import jp.norsavia.util.ObjStack;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.util.xml.ADomNode;
import jp.norsavia.util.xml.CDATASectionNodeImpl;

public class NspParser {

	/**
	 * Reads are cast to char, and -1 cast to char is Character.MAX_VALUE, so the loops here
	 * compare against this value to find the end of input.
	 */
	char EOF_CHAR = (char)Character.MAX_VALUE;
	
	/**
	 * Charset used to decode the top-level file and every file it includes. parseSrcFile sets it
	 * to the default on each call and may replace it with the charset named on line one.
	 */
	String src_encoding_charset = "";
	/**
	 * Default decoding, the Java name for ISO-8859-1. It maps each byte to one char, so line one
	 * can be read before any charset is known.
	 */
	String src_encoding_charset_def = "8859_1";
	
	/**
	 * One saved flag context for each server start tag still open. handleServerStartTag pushes and
	 * handleServerEndTag pops, so the depth follows the nesting of server tags.
	 */
	ObjStack parseStateContextStack = null;
	/**
	 * One saved set of per-file fields for each include in progress, so it is empty while the
	 * top-level file itself is read. readNextChar treats a non-empty stack as the sign that end of
	 * input means going back to the including file.
	 */
	ObjStack fileStateContextStack = null;
	
	
	/**
	 * Boolean flags keyed by the FG_ constants. Several can be true at once, for example while
	 * reading a tag name inside a possible server tag, and each handler picks its branch by
	 * testing them in a fixed order.
	 */
	BoolAttrContext curr_stateContext = null;
	
	
	/**
	 * Always ends with '/'. An include src starting with '/' is resolved by appending the rest of
	 * it here, and substring(length - 1) of an absolute path keeps the leading '/' of the
	 * context-relative path.
	 */
	String context_dir_real_path = null;
	
	// number of chars before error where src is read for error display
	int parse_exception_read_last_few_char_length = 32;
	
	/**
	 * Bare file name with no directory. Each SrcParseRtException carries it as the file where the
	 * error occurred, so it names the included file when the error is inside one.
	 */
	String curr_file_name = null;
	String curr_dir_path = null; // with trailing '/'
	String curr_file_path = null; // actual path name with '/' separators
	// in consecutive src include, string contains only latest included file's path
	String curr_file_context_relative_path = null; // path name relative to context root with '/' separators
	/**
	 * Reader of the file being read now. It is swapped to the included file's reader on an include
	 * and swapped back by popFileState, and error positions come from its previous character.
	 */
	LineColTrackingBufferedReader curr_lineColTrackingBufferedReader = null;
	/**
	 * Last node built under the current parent. When it is a text node that is not CDATA, new
	 * client text is appended to it instead of making another node; null forces a new text node.
	 */
	ADomNode currNode = null;
	/**
	 * Node that new nodes are appended to. This is the root, an open server tag, or an include
	 * directive node while its file is being read.
	 */
	ADomNode curr_parentNode = null;
	/**
	 * Characters of the construct being read, from its '<' onward, or plain client text not yet
	 * flushed into a node.
	 */
	StringBuffer curr_strBuffer = null;
	/**
	 * Position of the most recent '<' that started a candidate construct, recorded by handleLt.
	 * Nodes built from the buffer, and text flushed later, are stamped with it.
	 */
	int curr_lt_line_number = 0;
	int curr_lt_col_number = 0;
	/**
	 * Previous character handled. The '>' branches check it for '%', so only "%>" with nothing in
	 * between closes a fragment; "% >" does not.
	 */
	char last_char = (char)0x00;
	/**
	 * Last character other than space, tab, CR or LF in most branches. handleBackSlash checks it,
	 * so "< /" still counts as a slash straight after '<'.
	 */
	char last_significant_char = (char)0x00;
	
	
	/**
	 * Keys for the flags in curr_stateContext. In this class they serve only as keys, so all that
	 * matters is that the strings differ.
	 */
	final public static String FG_IS_READING_CLIENT_TEXT = "1";
	final public static String FG_DETERMINE_LT_TYPE = "2";
	final public static String FG_DETERMINE_TAG_TYPE = "3";
	final public static String FG_POSSIBLE_END_TAG = "4";
	final public static String FG_POSSIBLE_SINGLE_TAG = "5";
	final public static String FG_POSSIBLE_SERVER_TAG = "6";
	final public static String FG_POSSIBLE_CLIENT_TAG = "7";
	final public static String FG_BADLY_FORMED_SERVER_TAG = "8";
	final public static String FG_BEFORE_READING_TAG_NAME = "11";
	final public static String FG_IS_READING_TAG_NAME = "12";
	final public static String FG_IS_READING_TAG_ATTR = "13";
	final public static String FG_DETERMINE_SERVER_FRAGMENT_TYPE = "21";
	final public static String FG_IN_PAGE_DIRECTIVE = "23";
	final public static String FG_IN_INCLUDE_SRC_DIRECTIVE = "25";
	final public static String FG_IN_PRINT_EXPRESSION_DIRECTIVE = "26";
	final public static String FG_POSSIBLE_SERVER_COMMENT = "28";
	final public static String FG_IN_SERVER_COMMENT = "29";
	final public static String FG_IN_SERVER_DIRECTIVE_FRAGMENT = "31";
	final public static String FG_IN_SERVER_SCRIPT_FRAGMENT = "32";
	final public static String FG_IN_SERVER_SCRIPT_TAG = "33";
	final public static String FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT = "34";
	final public static String FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT = "35";
	final public static String FG_IN_SERVER_SINGLE_QUOTES = "41";
	final public static String FG_IN_SERVER_DOUBLE_QUOTES = "42";
	
	/**
	 * One parser object for each node kind, built in the constructor and reused for every node of
	 * that kind.
	 */
	ServerTagNodeParser serverTagNodeParser = null;
	ServerScriptFragmentNodeParser serverScriptFragmentNodeParser = null;
	ServerScriptFunctionFragmentNodeParser serverScriptFunctionFragmentNodeParser = null;
	PageDirectiveNodeParser pageDirectiveNodeParser = null;
	PrintExpressionNodeParser printExpressionNodeParser = null;
	IncludeSrcDirectiveNodeParser includeSrcDirectiveNodeParser = null;
	
	
	
	
	/**
	 * Creates both stacks and all node parsers once. parseSrcFile sets the per-file fields itself
	 * before it starts reading.
	 */
	public NspParser() {
		
		parseStateContextStack = new ObjStack();
		fileStateContextStack = new ObjStack();
		
		serverTagNodeParser = new ServerTagNodeParser();
		serverScriptFragmentNodeParser = new ServerScriptFragmentNodeParser();
		serverScriptFunctionFragmentNodeParser = new ServerScriptFunctionFragmentNodeParser();
		pageDirectiveNodeParser = new PageDirectiveNodeParser();
		includeSrcDirectiveNodeParser = new IncludeSrcDirectiveNodeParser();
		printExpressionNodeParser = new PrintExpressionNodeParser();
		
	}

	public NspRootNodeImpl parseSrcFile(String context_dir_real_path, File srcFile) {
		boolean fg_parsing_done = false;
		// Normalises to a trailing '/', so "/srv/app" becomes "/srv/app/"; every substring offset
		// below relies on it.
		if (!context_dir_real_path.endsWith("/")){
			context_dir_real_path = context_dir_real_path + "/";
		}
		
		// used to resolve include directive paths
		this.context_dir_real_path = context_dir_real_path;
		
		NspRootNodeImpl nspRootNodeImpl = null;

		// Starts from the default on every call, so a charset found in an earlier file does not
		// carry over.
		src_encoding_charset = src_encoding_charset_def;
		try{
			
			// This first reader only has to read line one well enough to find a leading directive;
			// it is rewound or replaced before the real parse.
			FileInputStream fileInputStream = new FileInputStream(srcFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, src_encoding_charset);
			LineColTrackingBufferedReader lineColTrackingBufferedReader = new LineColTrackingBufferedReader(inputStreamReader);
			
			// check for charset
			String first_line = null;
			char curr_char = (char)0x00;
			int lt_start_col_number = 0;
			curr_file_path = srcFile.getAbsolutePath();
			curr_file_name = srcFile.getName();
			// Set here because the first-line directive parse needs it. For example, context
			// "/srv/app/" (length 9) and file "/srv/app/pages/a.nsp" give substring(8), which is
			// "/pages/a.nsp".
			curr_file_context_relative_path = curr_file_path.substring(context_dir_real_path.length() - 1);
			
			curr_strBuffer = new StringBuffer();
			// Marks the start of the file, so the reset below can rewind after line one has been
			// read for the charset check.
			lineColTrackingBufferedReader.mark();
			 
			// Reads line one up to CR, LF or end of input; the line ending is consumed but not
			// kept.
			while (
				((curr_char = (char)lineColTrackingBufferedReader.read()) != '\n') &&
				(curr_char != '\r') &&
				(curr_char != EOF_CHAR)
			){
				curr_strBuffer.append(curr_char);
			}
			first_line = curr_strBuffer.toString();
			curr_strBuffer = new StringBuffer();
			
			// Taken before trim, so it is the index of '<' in the raw line (2 for "  <%@ ..."). It
			// is passed in the column slot of the directive parse.
			lt_start_col_number = first_line.indexOf('<');
			first_line = first_line.trim();
			
			// Only a page directive that starts line one, after optional whitespace, can set the
			// charset. One that appears later is parsed as an ordinary node and does not change
			// decoding.
			if (first_line.startsWith("<%@")){

				// Parsed here only to read its attributes and not added to the tree. The rewind or
				// reopen below makes the main loop read the same directive again and add it as a
				// normal node.
				PageDirectiveNodeImpl firstPageDirectiveNodeImpl = pageDirectiveNodeParser.parse(
					new StringBuffer(first_line),
					curr_file_context_relative_path,
					1,
					lt_start_col_number
				);
				
				// An explicit src_charset attribute wins; content_type is examined only when it is
				// absent.
				String src_charset = firstPageDirectiveNodeImpl.getAttribute("src_charset");
				if (src_charset == null){
					String content_type = firstPageDirectiveNodeImpl.getAttribute("content_type");
					if (content_type != null){
						// Picks the charset parameter out of a content type. For "text/html;
						// charset=UTF-8", "charset" is at 11 and the ';' before it at 9, so the
						// tail trims to "charset=UTF-8", which goes to the GenUtils helper split
						// on '='. With no ';' before it, as in "charset=UTF-8" alone, no charset
						// is taken.
						int charset_start_ptr = content_type.indexOf("charset");
						if (charset_start_ptr != -1){
							int content_type_end_ptr = content_type.lastIndexOf(';', charset_start_ptr);
							if (content_type_end_ptr != -1){
								String charset_key_val_pair = content_type.substring(content_type_end_ptr + 1).trim();
								
								// Drops any later parameters, so "charset=UTF-8; x=y" becomes
								// "charset=UTF-8".
								int content_type_charset_end_ptr = charset_key_val_pair.indexOf(';');
								if (content_type_charset_end_ptr != -1){
									charset_key_val_pair = charset_key_val_pair.substring(0, content_type_charset_end_ptr).trim();
								}
								
								src_charset = GenUtils.getValForKeyValStrWithDelimiter(charset_key_val_pair, "=");
							}
						}
					}
				}
				
				// Only a name that differs from the current charset, ignoring case, causes a
				// reopen; a matching name just rewinds.
				if ( (src_charset != null) && !src_charset.equalsIgnoreCase(src_encoding_charset)){
					
					src_encoding_charset = src_charset;
					
					// Reopened from a new stream rather than rewound, because the old reader
					// already decoded bytes with the old charset. The new reader starts at byte
					// zero, so it needs no mark or reset.
					fileInputStream = new FileInputStream(srcFile);
					inputStreamReader = new InputStreamReader(fileInputStream, src_encoding_charset);
					lineColTrackingBufferedReader = new LineColTrackingBufferedReader(inputStreamReader);
					
					
				} else {
					
					// ignore setting page directive; reset buffered reader
					lineColTrackingBufferedReader.reset();
					
				}
			} else {
				
				
				// reset lineColTrackingBufferedReader
				lineColTrackingBufferedReader.reset();
			}
			
			
			
			// The inner loop exits only when readNextChar returns EOF_CHAR, which sets
			// fg_parsing_done. This body therefore runs once per call unless a handler throws.
			while (!fg_parsing_done){
				
				// Per-file fields for the top-level file. handleIncludeSrcDirective and
				// popFileState swap them while includes are read.
				curr_lineColTrackingBufferedReader = lineColTrackingBufferedReader;
				curr_file_name = srcFile.getName();
				curr_dir_path = srcFile.getParentFile().getAbsolutePath() + "/";
				curr_file_path = srcFile.getAbsolutePath();
				curr_file_context_relative_path = curr_file_path.substring(context_dir_real_path.length() - 1);
				// The root takes the file's context-relative path and position 0,0, and everything
				// parsed hangs below it.
				nspRootNodeImpl = new NspRootNodeImpl();
				nspRootNodeImpl.setNodeSrc(curr_file_context_relative_path);
				nspRootNodeImpl.setNodeSrcLine(0);
				nspRootNodeImpl.setNodeSrcCol(0);
				curr_parentNode = nspRootNodeImpl;
				currNode = null;
				
				// Reading starts as plain client text, with every other flag unset.
				curr_stateContext = new BoolAttrContext();
				curr_stateContext.setAttr(FG_IS_READING_CLIENT_TEXT, true);
				
				
				// This loop might goto next file in include chain
				while ((curr_char = readNextChar()) != EOF_CHAR){
					
					// Only characters that can start, end or change a construct have their own
					// handler; all others go to handleChar. Each handler appends the character to
					// curr_strBuffer in the branch it takes and may close a node.
					switch (curr_char){
						case '<':
							handleLt();
							break;
						case '/':
							handleBackSlash();
							break;
						case ':':
							handleColon();
							break;
						case ' ':
							handleSp();
							break;
						case '\r':
							handleCr();
							break;
						case '\n':
							handleLf();
							break;
						case '\t':
							handleHt();
							break;
						case '%':
							handlePercent();
							break;
						case '!':
							handleExclaimationMark();
							break;
						case '>':
							handleGt();
							break;
						case '@':
							handleAtMark();
							break;
						case '#':
							handlePound();
							break;
						case '=':
							handleEquals();
							break;
						case '-':
							handleMinus();
							break;
						case '\'':
							handleSingleQuote();
							break;
						case '"':
							handleDoubleQuote();
							break;
						default:
							if (curr_char != EOF_CHAR){
								handleChar(curr_char);
							}
							
					} // switch (curr_char){
					
				}
				
				// Always true here. Flushes text left after the last construct, merging it into
				// the current text node when possible, under curr_parentNode, which is the
				// innermost server tag still open, if any. An unfinished construct cut off by end
				// of file, such as "<server:Di", is flushed as text too.
				if (curr_char == EOF_CHAR){
					if (curr_strBuffer.length() > 0){
						if (
								(currNode instanceof ClientTextNodeImpl) &&
								(!(currNode instanceof CDATASectionNodeImpl))
						
						){
							((ClientTextNodeImpl)currNode).appendData(curr_strBuffer);
						} else {
							// create a client text node
							ClientTextNodeImpl clientTextNodeImpl = new ClientTextNodeImpl(curr_strBuffer);
							curr_parentNode.appendChild(clientTextNodeImpl);
							currNode = clientTextNodeImpl;
							
							clientTextNodeImpl.setNodeSrc(curr_file_context_relative_path);
							clientTextNodeImpl.setNodeSrcLine(curr_lt_line_number);
							clientTextNodeImpl.setNodeSrcCol(curr_lt_col_number);
						}
					}
					fg_parsing_done = true;
				}
			}
			
			return nspRootNodeImpl;
		
		} catch (SrcParseRtException spre){
			// Source errors are rethrown unchanged so the generic catch below does not wrap them.
			throw spre;
		} catch (UnsupportedEncodingException uee){
			String reason_str = "Bad encoding(\"" + src_encoding_charset + "\")";
			String exception_msg = "Parse exception at line " + 1 + ", char_col(" + 1 + ")." + " Reason: " + reason_str;
			String simple_msg = "Parse exception." + " Reason: " + reason_str;
			throw new SrcParseRtException(exception_msg, simple_msg, curr_file_name, 1, 1);
		} catch (Exception e){
			// Any other failure, such as a missing top-level file or a read error, is wrapped
			// here.
			throw new ConfigRtException(e);
		}
		
	}

    /**
     * Reads next char in buffer; at the end of an included file,
     * continues with the including file.
     * 
     * @return next char, or EOF_CHAR at the end of the top level file
     * @throws IOException
     */
	public char readNextChar() throws IOException {
		// A loop rather than a single test, because an included file may be empty or end where the
		// file including it also ends. Several levels can then be popped before a real character
		// or the top-level EOF_CHAR is found.
		char ret_char = (char)curr_lineColTrackingBufferedReader.read();
		while ( (ret_char == EOF_CHAR) && (fileStateContextStack.size() > 0) ){
			// Text still pending at the end of the included file is flushed under the include node
			// before the including file's buffer and parent are restored.
			processCurrBuffer();
			
			// return to the including file
			popFileState();
			// Parse flags are not part of the saved file state. Reading resumes with the flags the
			// included file ended with, normally plain client text.
			ret_char = (char) curr_lineColTrackingBufferedReader.read();
		}
		return ret_char;
	}
	
	
    /**
     * Saves the current flag set and starts an empty one, which the caller fills straight away.
     */
    private void pushParseState(){
    	parseStateContextStack.pushObj(curr_stateContext);
    	curr_stateContext = new BoolAttrContext();
    }
    
    /**
     * Restores the flag set saved by the matching push. handleServerEndTag clears it right after,
     * so in practice only the stack depth carries meaning.
     */
    private void popParseState(){
    	curr_stateContext = (BoolAttrContext)parseStateContextStack.popObj();
    }
    
	/**
	 * Saves every per-file field the included file will overwrite, then blanks them for the caller
	 * to fill. Numbers and chars are stored as strings and parsed back by popFileState. The flag
	 * context and currNode are not saved: currNode is cleared here and stays cleared after the
	 * pop.
	 */
	private void pushFileState(){
		AttrContext curr_fileStateContext = new AttrContext();
		curr_fileStateContext.setAttr("curr_file_name", curr_file_name);
		curr_fileStateContext.setAttr("curr_dir_path", curr_dir_path);
		curr_fileStateContext.setAttr("curr_file_path", curr_file_path);
		curr_fileStateContext.setAttr("curr_file_context_relative_path", curr_file_context_relative_path);
		curr_fileStateContext.setAttr("curr_lineColTrackingBufferedReader", curr_lineColTrackingBufferedReader);
		curr_fileStateContext.setAttr("curr_parentNode", curr_parentNode);
		curr_fileStateContext.setAttr("curr_strBuffer", curr_strBuffer);
		curr_fileStateContext.setAttr("curr_lt_line_number", (""+(curr_lt_line_number )));
		curr_fileStateContext.setAttr("curr_lt_col_number", (""+(curr_lt_col_number)));
		curr_fileStateContext.setAttr("last_char", (""+(last_char)));
		curr_fileStateContext.setAttr("last_significant_char", (""+(last_significant_char)));
		
		fileStateContextStack.pushObj(curr_fileStateContext);
		
		curr_file_name = null;
		curr_dir_path = null;
		curr_file_path = null;
		curr_file_context_relative_path = null;
		curr_lineColTrackingBufferedReader = null;
		curr_parentNode = null;
		currNode = null;
		curr_strBuffer = new StringBuffer();
		curr_lt_line_number = 0;
		curr_lt_col_number = 0;
		last_char = (char)0x00;
		last_significant_char = (char)0x00;
		
		
	}
    /**
     * Flushes pending client text into the tree. It appends to currNode when that is a text node
     * that is not CDATA, and otherwise adds a new text node under curr_parentNode stamped with the
     * last '<' position. It does nothing for an empty buffer and does not clear the buffer itself.
     */
    private void processCurrBuffer(){
    	
    	if (curr_strBuffer.length() > 0){
	    	if (
	    			(currNode instanceof ClientTextNodeImpl) &&
	    			(!(currNode instanceof CDATASectionNodeImpl))
	    	
	    	){
	    		((ClientTextNodeImpl)currNode).appendData(curr_strBuffer);
	    	} else {
	    		// create a client text node
	    		ClientTextNodeImpl clientTextNodeImpl = new ClientTextNodeImpl(curr_strBuffer);
	    		curr_parentNode.appendChild(clientTextNodeImpl);
	    		currNode = clientTextNodeImpl;
	    		
	    		clientTextNodeImpl.setNodeSrc(curr_file_context_relative_path);
	    		clientTextNodeImpl.setNodeSrcLine(curr_lt_line_number);
	    		clientTextNodeImpl.setNodeSrcCol(curr_lt_col_number);
	    	}
    	}
    }
	/**
	 * Undoes pushFileState, parsing the stored number and char strings back. The including file
	 * then continues from where its reader stopped, just after the include directive's '>'.
	 */
	private void popFileState(){
		// stack is not empty
		AttrContext curr_fileStateContext = (AttrContext)fileStateContextStack.popObj();
		
		curr_file_name = curr_fileStateContext.getAttrAsStr("curr_file_name");
		curr_dir_path = curr_fileStateContext.getAttrAsStr("curr_dir_path");
		curr_file_path = curr_fileStateContext.getAttrAsStr("curr_file_path");
		curr_file_context_relative_path = curr_fileStateContext.getAttrAsStr("curr_file_context_relative_path");
		curr_lineColTrackingBufferedReader = (LineColTrackingBufferedReader)(curr_fileStateContext.getAttr("curr_lineColTrackingBufferedReader"));
		curr_parentNode = (ADomNode)(curr_fileStateContext.getAttr("curr_parentNode"));
		// Cleared so that text after the directive starts a new node instead of being appended to
		// a text node that sits before the include node.
		currNode = null;
		curr_strBuffer = (StringBuffer)(curr_fileStateContext.getAttr("curr_strBuffer"));
		curr_lt_line_number = Integer.parseInt(curr_fileStateContext.getAttrAsStr("curr_lt_line_number"));
		curr_lt_col_number = Integer.parseInt(curr_fileStateContext.getAttrAsStr("curr_lt_col_number"));
		last_char = (char)(curr_fileStateContext.getAttrAsStr("last_char").charAt(0));
		last_significant_char = (char)(curr_fileStateContext.getAttrAsStr("last_significant_char").charAt(0));
		
		
	}
	
	
	/**
	 * Builds a server tag node from a buffered start tag such as "<server:Div a='1'>", makes it
	 * the parent of what follows, and saves the flag context. Content stays under it until the
	 * matching end tag. The node parser gets the column minus one, while the node keeps
	 * curr_lt_col_number; parseSrcFile passes a zero-based string index in that same parser slot
	 * for line one.
	 */
	public void handleServerStartTag(){
		// create server tag 
		ServerTagNodeImpl serverTagNodeImpl = serverTagNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1, false);
		
		serverTagNodeImpl.setNodeSrc(curr_file_context_relative_path);
		serverTagNodeImpl.setNodeSrcLine(curr_lt_line_number);
		serverTagNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		// empty strBuffer
		curr_strBuffer = new StringBuffer();
		
		// append tag node to curr parent node
		curr_parentNode.appendChild(serverTagNodeImpl);
		
		// set tag node as curr parent node
		curr_parentNode = serverTagNodeImpl;
		
		// store current state context
		pushParseState();
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		// The tag has no content yet, so the first text in its body starts a new node.
		currNode = null;
		
	}

	/**
	 * Closes the innermost server tag. The name is taken between the first '/' and the final '>':
	 * "</server:Div >" of length 14 gives substring(2, 13), trimmed to "server:Div". It must equal
	 * the open tag's node name exactly, or a SrcParseRtException is thrown.
	 */
	public void handleServerEndTag(){
		// find end tag name
		int str_length = curr_strBuffer.length();
		int buff_read_length = str_length - 1;
		int buff_read_start_ptr = 0;
		int backslash_char_ptr = 0;
		
		// Only the first '/' counts. If none is found before the last character, the pointer stays
		// 0 and the name starts at index 1.
		for (int i = 0; i < buff_read_length; i++){
			if (curr_strBuffer.charAt(i) == '/'){
				backslash_char_ptr = i;
				break;
			}
		}
		
		buff_read_start_ptr = backslash_char_ptr + 1;
		String server_end_tag_name = curr_strBuffer.toString().substring(buff_read_start_ptr, buff_read_length).trim();
		if (server_end_tag_name.equals(curr_parentNode.getNodeName())){
			
			// empty strBuffer
			curr_strBuffer = new StringBuffer();
			
			// set parent node as current node
			currNode = curr_parentNode;
			// Climbs back to the tag's parent, mirroring handleServerStartTag, which made the tag
			// the parent.
			curr_parentNode = (ADomNode)(curr_parentNode.getParentNode());
			
			// Drops the flag context saved by the start tag. The reset that follows clears it and
			// also sets currNode back to null, so text after the end tag starts a new node.
			popParseState();
			
			// restore state to reading body text
			resetToReadingBodyTextState();
			
		} else {
			// Nesting must be exact. For example, "<server:A><server:B></server:A>" fails here
			// because the current parent is B.
			throwSrcParseRtException("Unexpected end tag(" + server_end_tag_name + ") for start tag(" + curr_parentNode.getNodeName() + ") encountered");
		}
	}

	/**
	 * Handles a self-closing server tag such as "<server:Br/>". The node is added to the current
	 * parent but does not become a parent, and no flag context is pushed, so no end tag is
	 * expected. The parser's last argument is true here and false for start tags.
	 */
	public void handleServerSingleTag(){
		// create server tag 
		ServerTagNodeImpl serverTagNodeImpl = serverTagNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1, true);
		
		serverTagNodeImpl.setNodeSrc(curr_file_context_relative_path);
		serverTagNodeImpl.setNodeSrcLine(curr_lt_line_number);
		serverTagNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		// append tag node to curr parent node
		curr_parentNode.appendChild(serverTagNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		// Set after the reset, which clears currNode, so the tag stays recorded as the last node
		// built.
		currNode = serverTagNodeImpl;
		
	}

	/**
	 * Turns a buffered "<% ... %>" into a script fragment node under the current parent; handleGt
	 * calls it only when '>' directly follows '%'. Quotes are not tracked inside script fragments,
	 * so the first "%>" ends the fragment even inside a string literal.
	 */
	public void handleServerScriptFragment(){
		// create server script fragment node
		ServerScriptFragmentNodeImpl serverScriptFragmentNodeImpl = serverScriptFragmentNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1);
		
		serverScriptFragmentNodeImpl.setNodeSrc(curr_file_context_relative_path);
		serverScriptFragmentNodeImpl.setNodeSrcLine(curr_lt_line_number);
		serverScriptFragmentNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		// append fragment node to curr parent node
		curr_parentNode.appendChild(serverScriptFragmentNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		currNode = serverScriptFragmentNodeImpl;
		
	}
	
	/**
	 * Builds a node from a buffered "<%= ... %>", which handleGt ends at the first "%>". Quotes
	 * are not tracked here either, and the expression text is left to the print expression parser.
	 */
	public void handlePrintExpression(){
		PrintExpressionNodeImpl printExpressionNodeImpl = printExpressionNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1);
		printExpressionNodeImpl.setNodeSrc(curr_file_context_relative_path);
		printExpressionNodeImpl.setNodeSrcLine(curr_lt_line_number);
		printExpressionNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		curr_parentNode.appendChild(printExpressionNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		currNode = printExpressionNodeImpl;
	}
	
	/**
	 * Builds a node from a buffered "<%@ ... %>" anywhere in the file. A directive built here does
	 * not affect decoding; only a copy that starts line one is read for a charset, in
	 * parseSrcFile.
	 */
	public void handlePageDirective(){
		PageDirectiveNodeImpl pageDirectiveTagNodeImpl = pageDirectiveNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1);
		pageDirectiveTagNodeImpl.setNodeSrc(curr_file_context_relative_path);
		pageDirectiveTagNodeImpl.setNodeSrcLine(curr_lt_line_number);
		pageDirectiveTagNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		curr_parentNode.appendChild(pageDirectiveTagNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		currNode = pageDirectiveTagNodeImpl;
	}
	
	/**
	 * Builds a comment node from a buffer such as "<%!-- hi --%>". The fixed offsets drop the five
	 * characters of "<%!--" and the four of "--%>", so with length 13 substring(5, 9) is " hi ",
	 * trimmed to "hi". handleGt calls this only after it has checked that the buffer ends in
	 * "--%>".
	 */
	public void handleServerComment(){
		int str_length = curr_strBuffer.length();
		int buff_read_length = str_length - 4;
		int buff_read_start_ptr = 5;
		
		String server_comment = curr_strBuffer.toString().substring(buff_read_start_ptr, buff_read_length).trim();
		
		ServerCommentNodeImpl serverCommentNodeImpl = new ServerCommentNodeImpl(server_comment);
		serverCommentNodeImpl.setNodeSrc(curr_file_context_relative_path);
		serverCommentNodeImpl.setNodeSrcLine(curr_lt_line_number);
		serverCommentNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		curr_parentNode.appendChild(serverCommentNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		currNode = serverCommentNodeImpl;
	}
	
	
	
	/**
	 * Builds a node from a buffered "<%! ... %>" whose fourth character is not '-', since a '-'
	 * there leads to a server comment instead. handleGt calls it at the first "%>".
	 */
	public void handleServerScriptFunctionFragment(){
		// create server script function fragment node
		ServerScriptFunctionFragmentNodeImpl serverScriptFunctionFragmentNodeImpl = serverScriptFunctionFragmentNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1);
		
		serverScriptFunctionFragmentNodeImpl.setNodeSrc(curr_file_context_relative_path);
		serverScriptFunctionFragmentNodeImpl.setNodeSrcLine(curr_lt_line_number);
		serverScriptFunctionFragmentNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		// append fragment node to curr parent node
		curr_parentNode.appendChild(serverScriptFunctionFragmentNodeImpl);
		
		// restore state to reading body text
		resetToReadingBodyTextState();
		currNode = serverScriptFunctionFragmentNodeImpl;
		
	}
	
	/**
	 * Adds the include node, then switches reading to the named file so its content becomes
	 * children of that node; readNextChar switches back when that file ends. A src starting with
	 * '/' is resolved from the context root and any other from the including file's directory, so
	 * "part.nsp" read in "/srv/app/pages/" opens "/srv/app/pages/part.nsp". The included file uses
	 * the top-level file's charset.
	 */
	public void handleIncludeSrcDirective(){
		IncludeSrcDirectiveNodeImpl includeSrcDirectiveTagNodeImpl = includeSrcDirectiveNodeParser.parse(curr_strBuffer, curr_file_context_relative_path, curr_lt_line_number, curr_lt_col_number - 1);
		includeSrcDirectiveTagNodeImpl.setNodeSrc(curr_file_context_relative_path);
		includeSrcDirectiveTagNodeImpl.setNodeSrcLine(curr_lt_line_number);
		includeSrcDirectiveTagNodeImpl.setNodeSrcCol(curr_lt_col_number);
		
		curr_parentNode.appendChild(includeSrcDirectiveTagNodeImpl);
		
		// Emptied before pushFileState saves it, so the directive text is not restored and flushed
		// as client text when the including file resumes.
		curr_strBuffer = new StringBuffer();
		
		// open file src
		String file_src = includeSrcDirectiveTagNodeImpl.getAttribute("src");
		// throwSrcParseRtException always throws, so a missing src never reaches the path code
		// below.
		if (file_src == null){
			throwSrcParseRtException("Include Src Directive file not specified");
		}
		try{
			
			String file_src_real_path = null;
			if (file_src.startsWith("/")){
				file_src_real_path = context_dir_real_path + file_src.substring(1);
			} else {
				file_src_real_path = curr_dir_path + file_src;
			}
			
			// check for repeated nesting
			if (hasFileInFileStack(file_src_real_path)){
				// Only the files now waiting on an include are checked, and the file being read is
				// not on the stack yet. So if a.nsp includes b.nsp and b.nsp includes a.nsp, the
				// error comes when b includes a, and a file that includes itself fails one level
				// down. Paths are compared as plain strings.
				throwSrcParseRtException("Include Src Directive repeated nesting of file(\"" + file_src + "\") found.");
			}
			
			File srcFile = FileManager.me.createFileObjWithRawPathUsingUri(file_src_real_path);
			
			// Opened before pushFileState, so a missing file or bad charset is reported while the
			// including file's state is still current and nothing needs undoing.
			FileInputStream fileInputStream = new FileInputStream(srcFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, src_encoding_charset);
			LineColTrackingBufferedReader lineColTrackingBufferedReader = new LineColTrackingBufferedReader(inputStreamReader);
			
			// push file state
			pushFileState();
			
			
			
			// From here on the included file supplies characters, positions and the path used in
			// node sources and error messages.
			curr_lineColTrackingBufferedReader = lineColTrackingBufferedReader;
			curr_file_name = srcFile.getName();
			curr_dir_path = srcFile.getParentFile().getAbsolutePath() + "/";
			curr_file_path = srcFile.getAbsolutePath();
			curr_file_context_relative_path = curr_file_path.substring(context_dir_real_path.length() - 1);
			// The include node is the parent of the included content. After popFileState, the
			// saved parent, which holds the include node, is back in place.
			curr_parentNode = includeSrcDirectiveTagNodeImpl;
			currNode = null;
			
			// initialise new state context
			curr_stateContext = new BoolAttrContext();
			curr_stateContext.setAttr(FG_IS_READING_CLIENT_TEXT, true);

		}catch (FileNotFoundException fnfe){
			
			// Both failures are reported as source errors at the directive's position in the
			// including file.
			throwSrcParseRtException("Include Src Directive file(\"" + file_src + "\") not found.");
			
		} catch (UnsupportedEncodingException uee){
			
			throwSrcParseRtException("Bad encoding(\"" + src_encoding_charset + "\") for Include Src Directive file(\"" + file_src + "\")");
			
		}
		
	}
	
	/**
	 * True when file_path equals, as a string, the saved curr_file_path of any pushed file state;
	 * false for an empty stack.
	 */
	public boolean hasFileInFileStack(String file_path){
		boolean ret_bool = false;
		// check for repeated nesting
		int file_state_count = fileStateContextStack.size();
		
		// Order does not matter, because every entry is examined until a match is found.
		for (int i = 0; i < file_state_count; i++){
			AttrContext curr_fileStateContext = (AttrContext)fileStateContextStack.getObjAt(i);
			if (file_path.equals(curr_fileStateContext.getAttrAsStr("curr_file_path"))){
				ret_bool = true;
				break;
			}
		}
		
		return ret_bool;
	}
	
	
	/**
	 * Clears every flag in the current context; callers then set the ones they need.
	 */
	public void resetStates(){
		
		curr_stateContext.removeAllAttrs();
		
	}
	
	/**
	 * Returns to plain client text with an empty buffer and no current node, so the next text gets
	 * a node of its own.
	 */
	public void resetToReadingBodyTextState(){
		resetStates();
		currNode = null;
		curr_strBuffer = new StringBuffer();
		curr_stateContext.setAttr(FG_IS_READING_CLIENT_TEXT, true);
	}
	
	/**
	 * Same as above but keeps currNode, so the next run of client text is appended to the same
	 * text node. handleNonServerTag uses it after merging a stray tag piece into that node.
	 */
	public void resetToReadingBodyTextStateWithSameCurrNode(){
		resetStates();
		curr_strBuffer = new StringBuffer();
		curr_stateContext.setAttr(FG_IS_READING_CLIENT_TEXT, true);
	}
	
	/**
	 * Called when a buffered '<' sequence turns out not to be a server construct; the buffer plus
	 * last_read_char becomes client text. For "x <div>y", the '<' flushes "x " into a text node,
	 * the '>' here appends "<div>" to that node, and the trailing "y" joins it at end of file,
	 * giving one node "x <div>y".
	 */
	private void handleNonServerTag(char last_read_char){
		// client tag string; handling to be same as for client text
		curr_strBuffer.append(last_read_char);
		last_char = last_read_char;
		// Whitespace leaves last_significant_char unchanged, as in the other handlers.
		if (
			(last_read_char != ' ') &&
			(last_read_char != '\r') &&
			(last_read_char != '\n') &&
			(last_read_char != '\t')
			
		){
			last_significant_char = last_read_char;
		}
		
		if (
				(currNode instanceof ClientTextNodeImpl) &&
				(!(currNode instanceof CDATASectionNodeImpl))
		
		){
			((ClientTextNodeImpl)currNode).appendData(curr_strBuffer);
			resetToReadingBodyTextStateWithSameCurrNode();
		} else {
			
			// create a client text node
			ClientTextNodeImpl clientTextNodeImpl = new ClientTextNodeImpl(curr_strBuffer);
			curr_parentNode.appendChild(clientTextNodeImpl);
			// restore state
			resetToReadingBodyTextState();
			currNode = clientTextNodeImpl;
			
			clientTextNodeImpl.setNodeSrc(curr_file_context_relative_path);
			clientTextNodeImpl.setNodeSrcLine(curr_lt_line_number);
			clientTextNodeImpl.setNodeSrcCol(curr_lt_col_number);
		}
	}
	
	
	/**
	 * '<' is plain content inside quotes, scripts, print expressions and comments. In client text,
	 * or in an unfinished '<' sequence, it starts a new candidate: pending text is flushed first,
	 * then the buffer restarts with '<'. So "<div <p>" flushes "<div " as text and starts again at
	 * the second '<'. After "<%!-" it is an error, and after "<%" or "<%!" it starts a script or
	 * function fragment.
	 */
	public void handleLt(){

		if (
			// server double quotes
			curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
			// server single quotes
			curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||
			// server script fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT) ||
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT) ||
			// print expression fragment
			curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE) ||
			// script tag fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG) ||
			curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

		){
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';

		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';
			throwSrcParseRtExceptionWhileParsingCharStr("<", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';
		} else if (
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||
				curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
				curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE)

		){

			// Flushed before curr_lt_line_number and curr_lt_col_number move to this '<', so the
			// flushed text is stamped with the previous '<' position rather than its own start.
			if (
				 (curr_strBuffer.length() > 0)
			){
				// flush pending text into a client text node
				
				if (
						(currNode instanceof ClientTextNodeImpl) &&
						(!(currNode instanceof CDATASectionNodeImpl))
				
				){
					((ClientTextNodeImpl)currNode).appendData(curr_strBuffer);
				} else {
					// create a client text node
					ClientTextNodeImpl clientTextNodeImpl = new ClientTextNodeImpl(curr_strBuffer);
					curr_parentNode.appendChild(clientTextNodeImpl);
					currNode = clientTextNodeImpl;
					
					clientTextNodeImpl.setNodeSrc(curr_file_context_relative_path);
					clientTextNodeImpl.setNodeSrcLine(curr_lt_line_number);
					clientTextNodeImpl.setNodeSrcCol(curr_lt_col_number);
				}
			}


			// restore state
			resetStates();
			// empty strBuffer
			curr_strBuffer = new StringBuffer();
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';

			// The reader's previous character is the '<' just read, so this records where the
			// candidate construct begins.
			curr_lt_line_number = curr_lineColTrackingBufferedReader.getPreviousCharLineNumber();
			curr_lt_col_number = curr_lineColTrackingBufferedReader.getPreviousCharColNumber();

			// set state
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, true);

		} else {
			// Reached inside a page or include directive outside quotes, for example "<%@ a<",
			// where a bare '<' is an error.
			curr_strBuffer.append('<');
			last_char = '<';
			last_significant_char = '<';
			throwSrcParseRtExceptionWhileParsingCharStr("<", "Unexpected character.");
		}
	}

	/**
	 * A '/' right after '<', with whitespace allowed between, marks an end tag candidate. Later
	 * inside a possible server tag it marks the tag as self-closing, as in "<server:Br/>". Inside
	 * quotes, scripts, expressions and comments it is plain content, so a '/' in a quoted
	 * attribute such as href='a/b' does not make the tag self-closing.
	 */
	public void handleBackSlash(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||
				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

			)


		){
			curr_strBuffer.append('/');
				last_char = '/';
				last_significant_char = '/';

		} else if (
				curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)
			){
			// server comment
			curr_strBuffer.append('/');
			last_char = '/';
			last_significant_char = '/';
			throwSrcParseRtExceptionWhileParsingCharStr("/", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('/');
			last_char = '/';
			last_significant_char = '/';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append('/');
			last_char = '/';
			last_significant_char = '/';
		} else if (
				curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)

		){

			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_stateContext.setAttr(FG_POSSIBLE_END_TAG, true);
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, true);

			curr_strBuffer.append('/');
			last_char = '/';
			last_significant_char = '/';

		} else if (
				(curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE))

		){
			if (curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)){

				// slash directly after '<'
				if (last_significant_char == '<'){
					// Whitespace never updates last_significant_char, so "< /div>" also reaches
					// here with '<' as the last significant character.
					curr_stateContext.setAttr(FG_POSSIBLE_END_TAG, true);
					curr_strBuffer.append('/');
					last_char = '/';
					last_significant_char = '/';
				}

			} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				// Any unquoted '/' after the tag name sets this flag, so "<server:A x/y>" is also
				// handled as a self-closing tag.
				curr_stateContext.setAttr(FG_POSSIBLE_SINGLE_TAG, true);
				curr_strBuffer.append('/');
				last_char = '/';
				last_significant_char = '/';

			} else {
				curr_strBuffer.append('/');
				last_char = '/';
				last_significant_char = '/';
			}

		} else if (
			(curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG))
		){
			
			handleNonServerTag('/');
			
		} else {
			// Reached inside a page or include directive outside quotes. "<%# src=a/b %>" fails
			// here, while src="a/b" passes because the quotes come first.
			curr_strBuffer.append('/');
			last_char = '/';
			last_significant_char = '/';
			throwSrcParseRtExceptionWhileParsingCharStr("/", "Unexpected character.");
		}
	}

	/**
	 * A ':' in a tag name is what makes a tag a server tag, whatever the prefix: "<server:Div>"
	 * and "<foo:bar>" both take the server path, while "<div>" stays client text. Inside quotes,
	 * scripts, expressions and comments it is plain content.
	 */
	public void handleColon(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

			)


		){
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';

		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
			throwSrcParseRtExceptionWhileParsingCharStr(":", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
		} else if (curr_stateContext.getAttr(FG_IS_READING_TAG_NAME)){
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_TAG, true);
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
		} else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, true);
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
		} else if (curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)){
			// Whitespace between '<' and the name, as in "< server:Div", still allows a server
			// tag, but the badly-formed flag is set.
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_TAG, true);
			curr_stateContext.setAttr(FG_BADLY_FORMED_SERVER_TAG, true);
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			// A ':' after a client tag name and a space, as in "<div :x>", turns the candidate
			// into a server tag that is flagged as badly formed.
			curr_stateContext.setAttr(FG_POSSIBLE_CLIENT_TAG, false);
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_TAG, true);
			curr_stateContext.setAttr(FG_BADLY_FORMED_SERVER_TAG, true);
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
		} else {
			// Reached inside a page or include directive outside quotes, so a colon in a directive
			// value must be inside quotes; "<%@ a=b:c %>" fails here.
			curr_strBuffer.append(':');
			last_char = ':';
			last_significant_char = ':';
			throwSrcParseRtExceptionWhileParsingCharStr(":", "Unexpected character.");
		}

	}

	/**
	 * Whitespace ends a tag name and begins attribute reading. Unless a ':' was seen, it also
	 * marks a client tag candidate, whose next non-space character turns the buffer into text.
	 * Directly after '<' it moves to waiting for a name, after "<%" it starts a script fragment,
	 * and elsewhere it is kept as content.
	 */
	public void handleSp(){

		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

				|| curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)

				|| curr_stateContext.getAttr(FG_IS_READING_TAG_ATTR)

			)


		){
			// reading client text
			curr_strBuffer.append(' ');
			// last_significant_char is left unchanged for whitespace.
			last_char = ' ';

		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append(' ');
			last_char = ' ';
			throwSrcParseRtExceptionWhileParsingCharStr("Space", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append(' ');
			last_char = ' ';
			last_significant_char = ' ';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_strBuffer.append(' ');
			last_char = ' ';
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append(' ');
			last_char = ' ';
		} else if (curr_stateContext.getAttr(FG_IS_READING_TAG_NAME)){
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_ATTR, true);
			curr_strBuffer.append(' ');
			last_char = ' ';

			// For "<div class=a>", the space after "div" sets this flag, and the 'c' then passes
			// "<div c" to handleNonServerTag as text.
			if (!curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				curr_stateContext.setAttr(FG_POSSIBLE_CLIENT_TAG, true);
			}
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)){
			curr_strBuffer.append(' ');
			last_char = ' ';
		} else {
			curr_strBuffer.append(' ');
			last_char = ' ';
			throwSrcParseRtExceptionWhileParsingCharStr("Space", "Unexpected character.");
		}
	}

	/**
	 * A carriage return takes the same transitions as a space in every state, so a tag name can
	 * also end at a line break.
	 */
	public void handleCr(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

				|| curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)

				|| curr_stateContext.getAttr(FG_IS_READING_TAG_ATTR)

			)


		){
			// reading client text
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;

			if (
				// string constant inside print expression
				curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE) &&
				(
					// server double quotes
					curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
					// server single quotes
					curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES)
				)
			){
				throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Unterminated string constant.");
			}

		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
			throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
			last_significant_char = (char)0x0D;
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
		} else if (curr_stateContext.getAttr(FG_IS_READING_TAG_NAME)){
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_ATTR, true);
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;

			if (!curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				curr_stateContext.setAttr(FG_POSSIBLE_CLIENT_TAG, true);
			}
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
		} else {
			curr_strBuffer.append((char)0x0D);
			last_char = (char)0x0D;
			throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return", "Unexpected character.");
		}
	}

	/**
	 * A line feed takes the same transitions as handleSp and handleCr.
	 */
	public void handleLf(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

				|| curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)

				|| curr_stateContext.getAttr(FG_IS_READING_TAG_ATTR)

			)


		){
			// reading client text
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;

			if (
				// string constant inside print expression
				curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE) &&
				(
					// server double quotes
					curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
					// server single quotes
					curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES)
				)
			){
				throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unterminated string constant.");
			}

		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)
		){
			// server comment
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
			throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Bad server comment.");
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)
		){
			// server script function fragment
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
			last_significant_char = (char)0x0A;
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
		} else if (curr_stateContext.getAttr(FG_IS_READING_TAG_NAME)){
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_ATTR, true);
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;

			if (!curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				curr_stateContext.setAttr(FG_POSSIBLE_CLIENT_TAG, true);
			}
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
		} else {
			curr_strBuffer.append((char)0x0A);
			last_char = (char)0x0A;
			throwSrcParseRtExceptionWhileParsingCharStr("Line Feed", "Unexpected character.");
		}
	}

	/**
	 * A tab takes the same transitions again; isHtmlSp treats the same four characters as
	 * whitespace.
	 */
	public void handleHt(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

				|| curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)

				|| curr_stateContext.getAttr(FG_IS_READING_TAG_ATTR)

			)


		){
			// reading client text
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;

		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)
		){
			// server comment
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
			throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", "Bad server comment.");
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)
		){
			// server script function fragment
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
			last_significant_char = (char)0x09;
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			// server script fragment
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
		} else if (
			curr_stateContext.getAttr(FG_IS_READING_TAG_NAME)
		){
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_ATTR, true);
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;

			if (!curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				curr_stateContext.setAttr(FG_POSSIBLE_CLIENT_TAG, true);
			}
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
		} else {
			curr_strBuffer.append((char)0x09);
			last_char = (char)0x09;
			throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab", "Unexpected character.");
		}
	}

	/**
	 * '%' right after '<' opens a server fragment whose kind depends on the next character. '@'
	 * gives a page directive, '#' an include, '=' a print expression, '!' a function fragment or
	 * comment, and anything else a script fragment. Inside directives and fragments it is content,
	 * and it sets last_char so that a following '>' can close them.
	 */
	public void handlePercent(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

			)

		){
			// reading client text
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';
			throwSrcParseRtExceptionWhileParsingCharStr("%", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';

			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, true);

		} else if (
			curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME) ||
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			// For example "< %" or "<div %": the '%' comes after whitespace, so the whole sequence
			// is text.
			handleNonServerTag('%');

		} else if (curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE)){
			// A '%' inside a tag, as in "<ab%" or "<server:A x%", does not end the tag; it only
			// sets the badly-formed flag.
			curr_stateContext.setAttr(FG_BADLY_FORMED_SERVER_TAG, true);
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';
		} else {
			curr_strBuffer.append('%');
			last_char = '%';
			last_significant_char = '%';
			throwSrcParseRtExceptionWhileParsingCharStr("%", "Unexpected character.");
		}
	}

	/**
	 * After "<%", a '!' leads to a function fragment or, if '-' follows, to a server comment.
	 * After '<' or anywhere in a tag candidate it makes the sequence text, so "<!DOCTYPE html>"
	 * and "<!-- ... -->" stay client text.
	 */
	public void handleExclaimationMark(){

		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)
				
				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

			)


		){
			// reading client text
			curr_strBuffer.append('!');
			last_char = '!';
			last_significant_char = '!';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('!');
			last_char = '!';
			last_significant_char = '!';
			throwSrcParseRtExceptionWhileParsingCharStr("!", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('!');
			last_char = '!';
			last_significant_char = '!';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE)

		){
			// This also applies in an unquoted part of a server tag, so "<server:A x!y>" becomes
			// text.
			handleNonServerTag('!');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('!');
			last_char = '!';
			last_significant_char = '!';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		} else {
			curr_strBuffer.append('!');
			last_char = '!';
			last_significant_char = '!';
			throwSrcParseRtExceptionWhileParsingCharStr("!", "Unexpected character.");
		}
	}

	/**
	 * '@' right after "<%" starts a page directive. In any tag candidate outside quotes, even
	 * "<server:A x@y>", it makes the sequence text.
	 */
	public void handleAtMark(){

		if (
			(
			curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

			// server double quotes
			curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
			// server single quotes
			curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

			// server script fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

			// server script function fragment
			|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

			// print expression fragment
			|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

			// script tag fragment
			|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

			// server comment
			|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

			// server directive fragment
			|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)



			)


		){
			// reading client text

			curr_strBuffer.append('@');
			last_char = '@';
			last_significant_char = '@';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('@');
			last_char = '@';
			last_significant_char = '@';
			throwSrcParseRtExceptionWhileParsingCharStr("@", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('@');
			last_char = '@';
			last_significant_char = '@';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE) ||

			curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME) ||

			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)

		){
			handleNonServerTag('@');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('@');
			last_char = '@';
			last_significant_char = '@';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_PAGE_DIRECTIVE, true);
		} else {
			curr_strBuffer.append('@');
			last_char = '@';
			last_significant_char = '@';
			throwSrcParseRtExceptionWhileParsingCharStr("@", "Unexpected character.");
		}
	}

	/**
	 * '#' right after "<%" starts an include directive. In any tag candidate outside quotes it
	 * makes the sequence text.
	 */
	public void handlePound(){

		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||
				
				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

			)


		){
			// reading client text

			curr_strBuffer.append('#');
			last_char = '#';
			last_significant_char = '#';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('#');
			last_char = '#';
			last_significant_char = '#';
			throwSrcParseRtExceptionWhileParsingCharStr("#", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('#');
			last_char = '#';
			last_significant_char = '#';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE) ||

			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)


		){
			handleNonServerTag('#');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('#');
			last_char = '#';
			last_significant_char = '#';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_INCLUDE_SRC_DIRECTIVE, true);
		} else {
			curr_strBuffer.append('#');
			last_char = '#';
			last_significant_char = '#';
			throwSrcParseRtExceptionWhileParsingCharStr("#", "Unexpected character.");
		}
	}

	/**
	 * '=' right after "<%" starts a print expression. Inside a tag candidate it is attribute
	 * syntax and is kept, while directly after '<', as in "<=", it makes the sequence text.
	 */
	public void handleEquals(){

		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)
			
				|| curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE)


			)


		){
			// reading client text
			curr_strBuffer.append('=');
			last_char = '=';
			last_significant_char = '=';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('=');
			last_char = '=';
			last_significant_char = '=';
			throwSrcParseRtExceptionWhileParsingCharStr("=", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('=');
			last_char = '=';
			last_significant_char = '=';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)

		){
			// Client tag candidates still have FG_DETERMINE_TAG_TYPE set and are caught by the
			// first branch, so in practice this path handles '=' directly after '<'.
			handleNonServerTag('=');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('=');
			last_char = '=';
			last_significant_char = '=';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE, true);
		} else {
			curr_strBuffer.append('=');
			last_char = '=';
			last_significant_char = '=';
			throwSrcParseRtExceptionWhileParsingCharStr("=", "Unexpected character.");
		}
	}

	/**
	 * '-' after "<%!" may start a server comment, and a second '-' confirms it; after plain "<%"
	 * it starts a script fragment. In any tag candidate it makes the sequence text, and that
	 * includes a hyphenated server tag name such as "<server:my-tag>".
	 */
	public void handleMinus(){

		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||
				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

				// server directive fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)

			)


		){
			// reading client text
			curr_strBuffer.append('-');
			last_char = '-';
			last_significant_char = '-';


		} else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE) ||

			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)

		){
			// Applies to the tag name as well as to unquoted attribute text, whether or not a ':'
			// was seen.
			handleNonServerTag('-');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('-');
			last_char = '-';
			last_significant_char = '-';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
		}  else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// This is the second '-' of "<%!--". From here everything up to "--%>" is comment
			// text, and IN_SERVER_DIRECTIVE_FRAGMENT is set so that handleGt reaches the comment
			// check.
			curr_strBuffer.append('-');
			last_char = '-';
			last_significant_char = '-';
			curr_stateContext.setAttr(FG_IN_SERVER_COMMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_COMMENT, false);
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// first '-' after "<%!": possible server comment
			curr_strBuffer.append('-');
			last_char = '-';
			last_significant_char = '-';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			// The next character must be '-'. Every other handler's POSSIBLE_SERVER_COMMENT branch
			// rejects anything else as a bad server comment.
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_COMMENT, true);
		} else {
			curr_strBuffer.append('-');
			last_char = '-';
			last_significant_char = '-';
			throwSrcParseRtExceptionWhileParsingCharStr("-", "Unexpected character.");
		}
	}

	/**
	 * Handles letters, digits and every other character without a handler of its own. After '<' or
	 * "< " such a character starts a tag name, after "<%" a script fragment, and after "<%!" a
	 * function fragment. In a client tag candidate it turns the buffer into text, and anywhere
	 * else it is simply kept.
	 */
	public void handleChar(char param_char){

		if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)
		){
			// server comment
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
			throwSrcParseRtExceptionWhileParsingCharStr("" + param_char, "Bad server comment.");
		} else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)
		){
			// server script function fragment
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)

		){
			curr_stateContext.setAttr(FG_DETERMINE_LT_TYPE, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, true);
			curr_stateContext.setAttr(FG_DETERMINE_TAG_TYPE, true);
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
		} else if (curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME)){
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
			curr_stateContext.setAttr(FG_BEFORE_READING_TAG_NAME, false);
			curr_stateContext.setAttr(FG_IS_READING_TAG_NAME, true);
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)){
			// This is where a client tag with attributes becomes text: the first letter after the
			// name-ending whitespace triggers it.
			handleNonServerTag(param_char);
		} else {
			curr_strBuffer.append(param_char);
			last_char = param_char;
			last_significant_char = param_char;
			
		}
	}

	/**
	 * In a possible server tag or a page or include directive, quotes toggle a flag that stops
	 * '<', '/', ':' and '>' from acting as syntax until the matching quote. A single quote inside
	 * double quotes is kept without toggling, and quotes are not tracked inside scripts,
	 * expressions or comments.
	 */
	public void handleSingleQuote(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server double quotes
				curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

			)


		){
			// reading client text
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';
			throwSrcParseRtExceptionWhileParsingCharStr("Single Quote", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG) ||
			curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)
		){
			// toggle server single quotes
			if (curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES)){
				curr_stateContext.setAttr(FG_IN_SERVER_SINGLE_QUOTES, false);
			} else {
				curr_stateContext.setAttr(FG_IN_SERVER_SINGLE_QUOTES, true);
			}
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';
		} else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME) ||
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			// After '<', before a tag name, or in a client tag candidate, a quote makes the
			// sequence text.
			handleNonServerTag('\'');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
		} else {
			curr_strBuffer.append('\'');
			last_char = '\'';
			last_significant_char = '\'';
			throwSrcParseRtExceptionWhileParsingCharStr("Singe Quote", "Unexpected character.");
		}
	}

	/**
	 * Mirror of handleSingleQuote with the two quote kinds swapped, so a double quote inside
	 * single quotes does not toggle anything.
	 */
	public void handleDoubleQuote(){
		if (
			(
				curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

				// server single quotes
				curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES) ||

				// server script fragment
				curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

				// server script function fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

				// print expression fragment
				|| curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

				// script tag fragment
				|| curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

				// server comment
				|| curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)

			)


		){
			// reading client text
			curr_strBuffer.append('"');
			last_char = '"';
			last_significant_char = '"';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('"');
			last_char = '"';
			last_significant_char = '"';
			throwSrcParseRtExceptionWhileParsingCharStr("Double Quote", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('"');
			last_char = 0x02;
			last_significant_char = '"';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG) ||
			curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)
		){
			// toggle server double quotes
			if (curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES)){
				curr_stateContext.setAttr(FG_IN_SERVER_DOUBLE_QUOTES, false);
			} else {
				curr_stateContext.setAttr(FG_IN_SERVER_DOUBLE_QUOTES, true);
			}
			curr_strBuffer.append('"');
			last_char = '"';
			last_significant_char = '"';
		} else if (
			curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE) ||
			curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME) ||
			curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG)
		){
			handleNonServerTag('"');
		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_strBuffer.append('"');
			last_char = '"';
			last_significant_char = '"';
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
		} else {
			curr_strBuffer.append('"');
			last_char = '"';
			last_significant_char = '"';
			throwSrcParseRtExceptionWhileParsingCharStr("Singe Quote", "Unexpected character.");
		}
	}

	/**
	 * '>' is where constructs close. It is content inside quotes and client text; in scripts,
	 * function fragments and print expressions it closes them only right after '%'. In a tag
	 * candidate it builds a server start, end or single tag if a ':' was seen, and otherwise turns
	 * the buffer into text. The quote test comes first, so "<server:A x='a>b'>" ends at the last
	 * '>'.
	 */
	public void handleGt(){

		if (
			(
			curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT) ||

			// server double quotes
			curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES) ||

			// server single quotes
			curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES)

			)


		){
			// reading client text
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';


		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT)){
			// server comment
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			throwSrcParseRtExceptionWhileParsingCharStr(">", "Bad server comment.");
		} else if (curr_stateContext.getAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT)){
			// server script function fragment
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			curr_stateContext.setAttr(FG_POSSIBLE_SERVER_SCRIPT_FUNCTION_FRAGMENT, false);
			curr_stateContext.setAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT, true);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT, true);
		}
		else if (
			// server script fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT)

		){

			// last_char is read before it is overwritten with '>', so "%>" is detected only when
			// the two are adjacent.
			char prev_last_char = last_char;
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			if (prev_last_char == '%'){
				handleServerScriptFragment();
			}
		} else if (
			// server script function fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT)

		){

			char prev_last_char = last_char;
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			if (prev_last_char == '%'){
				handleServerScriptFunctionFragment();
			}
		} else if (
			// print expression fragment
			curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE)

		){

			char prev_last_char = last_char;
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			if (prev_last_char == '%'){
				handlePrintExpression();
			}
		} else if (
			// script tag fragment
			curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG)

		){

			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			// 16 is the length of "</server:Script>", the text the last 16 non-whitespace
			// characters are compared with.
			if (curr_strBuffer.length() >= 16){
				
				// read curr_strBuffer, last 16 chars, 
				StringBuffer temp_strBuffer = readLastSignificantCharsAsStringBuffer(16);
				"</server:Script>".contentEquals(temp_strBuffer);
				
			}
		} else if (curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE)){
			// For example "<>" right after a '<' is kept as client text.
			handleNonServerTag('>');


		} else if (curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE)){
			curr_stateContext.setAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE, false);
			curr_stateContext.setAttr(FG_IN_SERVER_SCRIPT_FRAGMENT, true);
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
		}
		else if (
			curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE)

		){

			// Without a ':' in the name the tag is client markup, such as "<div>" or "</div>", and
			// is kept as text.
			if ( curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG)){
				curr_strBuffer.append('>');
				last_char = '>';
				last_significant_char = '>';

				if (curr_stateContext.getAttr(FG_POSSIBLE_END_TAG)){
					// its a server end tag
					handleServerEndTag();
				} else if (curr_stateContext.getAttr(FG_POSSIBLE_SINGLE_TAG)){
					// server single tag
					handleServerSingleTag();
				} else {
					handleServerStartTag();
				}
			} else {
				handleNonServerTag('>');
			}


		} else if (
			curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT)
		){

			// On "%>", only page directives, includes and comments get here. Scripts, function
			// fragments and print expressions are caught by earlier branches, even though the last
			// two also set IN_SERVER_DIRECTIVE_FRAGMENT.
			char prev_last_char = last_char;
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			if (prev_last_char == '%'){
				if (curr_stateContext.getAttr(FG_IN_PAGE_DIRECTIVE)){
					handlePageDirective();
				} else if (curr_stateContext.getAttr(FG_IN_INCLUDE_SRC_DIRECTIVE)){
					handleIncludeSrcDirective();
				} else if (curr_stateContext.getAttr(FG_IN_SERVER_COMMENT)){
					// A "%>" inside a comment without "--" just before it is kept as comment text,
					// so "<%!-- a %> b --%>" is one comment.
					if (curr_strBuffer.length() >= 4){
						// check for last four chars == '--%>'
						String str_frag = curr_strBuffer.substring(curr_strBuffer.length() - 4);
						if (str_frag.equals("--%>")){
							// handle server comment
							handleServerComment();
						}
					}
				} else {
					curr_strBuffer.append('>');
					last_char = '>';
					last_significant_char = '>';
					throwSrcParseRtExceptionWhileParsingCharStr(">", "Unknown Server Directive.");
					
				}
			}
		} else {
			curr_strBuffer.append('>');
			last_char = '>';
			last_significant_char = '>';
			throwSrcParseRtExceptionWhileParsingCharStr(">", "Unexpected character.");
		}

	}

	/**
	 * True for space, LF, tab and CR, the same four characters that have whitespace handlers.
	 */
	public boolean isHtmlSp(char param_char){
		boolean ret_bool = false;
		if (
			(param_char == ' ') ||
			(param_char == '\n') ||
			(param_char == (char)0x09) ||
			(param_char == (char)0x0D)
		){
			ret_bool = true;
		}
		
		return ret_bool;
	}
	
	/**
	 * Returns up to char_count characters from the end of curr_strBuffer, in order, or fewer if
	 * the buffer is shorter; "abc<%x" with a count of 4 gives "c<%x". The length check follows
	 * each insert, so a count of 0 or less returns the whole buffer.
	 */
	public StringBuffer readLastCharsAsStringBuffer(int char_count){
		StringBuffer ret_strBuff = new StringBuffer(char_count);

		int buff_char_count = curr_strBuffer.length();
		char temp_char = 0x00;
		for (int i = buff_char_count - 1; i >= 0; i--){
			temp_char = curr_strBuffer.charAt(i);
			ret_strBuff.insert(0, temp_char);
			if (ret_strBuff.length() == char_count){
				break;
			}
		}
		
		return ret_strBuff;
	}
	
	/**
	 * Builds and throws the error for an unexpected character. Every caller appends the offending
	 * character first, so it is the last one in the context of up to 32 characters shown between
	 * "=>|" and "|<=". The line and column are those of the reader's previous character, the one
	 * just read.
	 */
	private void throwSrcParseRtExceptionWhileParsingCharStr(String param_char_str, String param_reason_str){
		String exception_msg = "Parse exception while parsing '" + param_char_str + "' at line " + curr_lineColTrackingBufferedReader.getPreviousCharLineNumber() +
				" char_col(" + curr_lineColTrackingBufferedReader.getPreviousCharColNumber() + ")" +
				" near =>| " + readLastCharsAsStringBuffer(parse_exception_read_last_few_char_length).toString() + " |<=" +
				"  Reason: " + param_reason_str;
		String simple_msg = "Parse exception while parsing '" + param_char_str + "'." + " Reason: " + param_reason_str;
		throw new SrcParseRtException(exception_msg, 
				simple_msg, 
				curr_file_name, curr_lineColTrackingBufferedReader.getPreviousCharLineNumber(), curr_lineColTrackingBufferedReader.getPreviousCharColNumber());
		
	}

	/**
	 * Like the method above but for errors found once a construct is complete, such as a
	 * mismatched end tag or a failed include, so it shows the whole buffer as context.
	 */
	private void throwSrcParseRtException(String param_reason_str){
		String exception_msg = "Parse exception at line " + curr_lineColTrackingBufferedReader.getPreviousCharLineNumber() +
				" char_col(" + curr_lineColTrackingBufferedReader.getPreviousCharColNumber() + ")" +
				" near =>| " + curr_strBuffer.toString() + " |<=" +
				"  Reason: " + param_reason_str;
		String simple_msg = "Parse exception." + " Reason: " + param_reason_str;		
		throw new SrcParseRtException(exception_msg, 
				simple_msg, 
				curr_file_name, curr_lineColTrackingBufferedReader.getPreviousCharLineNumber(), curr_lineColTrackingBufferedReader.getPreviousCharColNumber());
		
	}


	/**
	 * Like readLastCharsAsStringBuffer but skips whitespace, so "a b\n>" with a count of 2 gives
	 * "b>".
	 */
	public StringBuffer readLastSignificantCharsAsStringBuffer(int char_count){
		StringBuffer ret_strBuff = new StringBuffer(char_count);

		int buff_char_count = curr_strBuffer.length();
		char temp_char = 0x00;
		for (int i = buff_char_count - 1; i >= 0; i--){
			temp_char = curr_strBuffer.charAt(i);
			if (!isHtmlSp(temp_char)){
				ret_strBuff.insert(0, temp_char);
				if (ret_strBuff.length() == char_count){
					break;
				}
			}
		}
		
		return ret_strBuff;
	}
	
	/**
	 * Prints every flag of the current context, one per line, to show which state a parse error
	 * came from; main calls it when parsing fails.
	 */
	public void printState(PrintStream outStream){
		outStream.println("FG_IS_READING_CLIENT_TEXT=" + curr_stateContext.getAttr(FG_IS_READING_CLIENT_TEXT));
		outStream.println("FG_DETERMINE_LT_TYPE=" + curr_stateContext.getAttr(FG_DETERMINE_LT_TYPE));
		outStream.println("FG_DETERMINE_TAG_TYPE=" + curr_stateContext.getAttr(FG_DETERMINE_TAG_TYPE));
		outStream.println("FG_POSSIBLE_END_TAG=" + curr_stateContext.getAttr(FG_POSSIBLE_END_TAG));
		outStream.println("FG_POSSIBLE_SINGLE_TAG=" + curr_stateContext.getAttr(FG_POSSIBLE_SINGLE_TAG));
		outStream.println("FG_POSSIBLE_SERVER_TAG=" + curr_stateContext.getAttr(FG_POSSIBLE_SERVER_TAG));
		outStream.println("FG_POSSIBLE_CLIENT_TAG=" + curr_stateContext.getAttr(FG_POSSIBLE_CLIENT_TAG));
		outStream.println("FG_BADLY_FORMED_SERVER_TAG=" + curr_stateContext.getAttr(FG_BADLY_FORMED_SERVER_TAG));
		outStream.println("FG_BEFORE_READING_TAG_NAME=" + curr_stateContext.getAttr(FG_BEFORE_READING_TAG_NAME));
		outStream.println("FG_IS_READING_TAG_NAME=" + curr_stateContext.getAttr(FG_IS_READING_TAG_NAME));
		outStream.println("FG_IS_READING_TAG_ATTR=" + curr_stateContext.getAttr(FG_IS_READING_TAG_ATTR));
		outStream.println("FG_DETERMINE_SERVER_FRAGMENT_TYPE=" + curr_stateContext.getAttr(FG_DETERMINE_SERVER_FRAGMENT_TYPE));
		outStream.println("FG_IN_PAGE_DIRECTIVE=" + curr_stateContext.getAttr(FG_IN_PAGE_DIRECTIVE));
		outStream.println("FG_IN_INCLUDE_SRC_DIRECTIVE=" + curr_stateContext.getAttr(FG_IN_INCLUDE_SRC_DIRECTIVE));
		outStream.println("FG_IN_PRINT_EXPRESSION_DIRECTIVE=" + curr_stateContext.getAttr(FG_IN_PRINT_EXPRESSION_DIRECTIVE));
		outStream.println("FG_POSSIBLE_SERVER_COMMENT=" + curr_stateContext.getAttr(FG_POSSIBLE_SERVER_COMMENT));
		outStream.println("FG_IN_SERVER_COMMENT=" + curr_stateContext.getAttr(FG_IN_SERVER_COMMENT));
		outStream.println("FG_IN_SERVER_DIRECTIVE_FRAGMENT=" + curr_stateContext.getAttr(FG_IN_SERVER_DIRECTIVE_FRAGMENT));
		outStream.println("FG_IN_SERVER_SCRIPT_FRAGMENT=" + curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FRAGMENT));
		outStream.println("FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT=" + curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_FUNCTION_FRAGMENT));
		outStream.println("FG_IN_SERVER_SCRIPT_TAG=" + curr_stateContext.getAttr(FG_IN_SERVER_SCRIPT_TAG));
		outStream.println("FG_IN_SERVER_SINGLE_QUOTES=" + curr_stateContext.getAttr(FG_IN_SERVER_SINGLE_QUOTES));
		outStream.println("FG_IN_SERVER_DOUBLE_QUOTES=" + curr_stateContext.getAttr(FG_IN_SERVER_DOUBLE_QUOTES));
		
	}


	/**
	 * Parses one fixed file and prints its tree; if that fails, it prints the stack trace and the
	 * parser's flags.
	 */
	public static void main(String[] args) {

		NspParser nspParser = new NspParser();

		String context_dir_real_path = "/home/worker/Desktop/";
		try{

		NspRootNodeImpl nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, new File("/home/worker/Desktop/index.nsp"));

		nspRootNodeImpl.printTreeVerb(System.out);
		} catch (Exception e){
			e.printStackTrace(System.out);
			nspParser.printState(System.out);
		}



	}

}
