/*
 * Runs ECMAScript through the FESI interpreter against a PostgreSQL database, both as an HTTP
 * handler and as a standalone program. service builds a fresh evaluator, registers the BasicIO,
 * JavaAccess and Database extensions, and exposes two kinds of script globals: a print stream over
 * the response, and HTML-escaped request fields. It then evaluates one generated script that
 * prints the request details and every row of the item table. main does the same setup against
 * System.out, embeds the text of a Shift_JIS file as a script string, lists the global object's
 * properties, runs the same query and then a small conditional script. Exceptions on either path
 * are only printed.
 */
package jp.norsavia.firecat.nsp.test;

import FESI.Data.ESObject;
import FESI.Data.JSGlobalWrapper;
import FESI.Interpreter.Evaluator;
import FESI.jslib.JSGlobalObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import jp.norsavia.firecat.weblet.FirecatWebletOutputStream;
import jp.norsavia.util.ObjAttrContext;
import jp.norsavia.util.unicode.UnicodeUtils;

import org.w3c.www.http.HttpMessageAccess;
import org.w3c.www.http.HttpRequestMessage;

/**
 * Holds no instance state, so calls to service share only the database setting.
 */
public class TestEcmaScript
{
	// The PostgreSQL database the scripts read: a setting, on this machine by default.
	static final String DB_URL = System.getProperty("testecmascript.db_url", "jdbc:postgresql://127.0.0.1:5432/shop_db_1");

	/**
	 * Each call creates its own Evaluator, so globals set here are never visible to another
	 * request.
	 */
	public void service(HttpRequestMessage httpRequestMessage,InputStream serverRequestInputStream,OutputStream serverReponseOutputStream)
	{
		Evaluator globalEvaluator = null;
		JSGlobalObject global = null;

		ObjAttrContext objContext = new ObjAttrContext();
		objContext.setAttr("str0","say: ");

		String [] extensions =
        { "FESI.Extensions.BasicIO", "FESI.Extensions.JavaAccess","FESI.Extensions.Database" };

		try
		{
			globalEvaluator = new Evaluator();
			global = new JSGlobalWrapper(globalEvaluator.getGlobalObject(),globalEvaluator);

			// Extensions are registered before any eval, so the Database constructor exists when
			// the generated script runs.
			for (int i = 0; i < extensions.length; i++)
			{
				globalEvaluator.addMandatoryExtension(extensions[i]);
			}

			// The script writes only through resOut (print/println on the weblet stream), so its
			// output reaches the client only once the script's own flush at the end runs.
			global.setMember("resOut", new PrintStream(new FirecatWebletOutputStream(serverReponseOutputStream,FirecatWebletOutputStream.DEFAULT_BUFFER_SIZE)));
			global.setMember("httpRequestMessage", httpRequestMessage);
			// These fields are escaped because the script concatenates them straight into HTML;
			// for example, a target of /a?x=<b> reaches the page as /a?x=&lt;b&gt;. The raw
			// message above is exposed as well, so the script can call getContentLength on it.
			global.setMember("requestMethod", escapeHtml(httpRequestMessage.getMethod()));
			global.setMember("requestUri", escapeHtml(HttpMessageAccess.getTarget(httpRequestMessage)));
			global.setMember("requestProtocol", escapeHtml(httpRequestMessage.getVersion()));
			
			
			// Each statement ends in a newline, and the for-in body is the single print statement.
			// The println after it closes each row, so a row whose columns hold 1 and pen prints
			// "1 pen <br />".
			StringBuilder sb = new StringBuilder();
			sb.append("resOut.println(\"Hello World!!\" + \"<br />\");\n");
			sb.append("resOut.println(\"Date:\" + new Date() + \"<br />\");\n");
			sb.append("resOut.println(\"Method:\" + requestMethod + \"<br />\");\n");
			sb.append("resOut.println(\"Uri:\" + requestUri + \"<br />\");\n");
			sb.append("resOut.println(\"Protocol:\" + requestProtocol + \"<br />\");\n");
			sb.append("resOut.println(\"Content-Length:\" + httpRequestMessage.getContentLength() + \"<br />\");\n");
			
			sb.append("db = new Database(\"org.postgresql.Driver\");\n");
			// DB_URL is spliced inside a double-quoted script literal, so it must contain no
			// double quote or backslash.
			sb.append("db.connect(\"" + DB_URL + "\", \"postgres\", \"\");\n");
			sb.append("result = db.executeRetrieval(\"SELECT * FROM item\");\n");
			sb.append("resOut.println(\"<b>Query Start:</b><br />\");\n");
			sb.append("while(result.next())\n");
			sb.append("{\n");
			sb.append("for(c in result)\n");
			sb.append("resOut.print(result.getColumnItem(c) + \" \");\n");
			sb.append("resOut.println(\"<br />\");\n");
			sb.append("} // while(result.next())\n");
			sb.append("resOut.println(\"<b>Query Done.</b><br />\");\n");
			sb.append("resOut.flush();");
			global.eval(sb.toString());
	        
		}
        catch (Exception jse)
        {
             jse.printStackTrace();
        }
	}
	
	/**
	 * Escapes the five HTML-special characters; for example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. A null value yields the literal text "null".
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
			return "null";
		// The input length is a lower bound for the result, because each character yields at least
		// itself.
		StringBuilder out = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			switch(ch)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				// The single quote becomes the numeric reference, so it also cannot end a
				// single-quoted attribute value.
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Mirrors the setup in service, but prints to System.out and also exposes the Java-side
	 * attribute context holding "str0".
	 */
	public static void main(String[] args)
	{
		Evaluator globalEvaluator = null;
		JSGlobalObject global = null;

		ObjAttrContext objContext = new ObjAttrContext();
		objContext.setAttr("str0","say: ");

		String [] extensions =
        { "FESI.Extensions.BasicIO", "FESI.Extensions.JavaAccess","FESI.Extensions.Database" };

		try
		{
			globalEvaluator = new Evaluator();
			global = new JSGlobalWrapper(globalEvaluator.getGlobalObject(),globalEvaluator);

			for (int i = 0; i < extensions.length; i++)
			{
				globalEvaluator.addMandatoryExtension(extensions[i]);
			}

			// The scripts below reach these objects by name: stdOut for output, and objContext for
			// the "say: " attribute.
			global.setMember("stdOut", System.out);
			global.setMember("objContext",objContext);
			global.setMember("str1","Hello この度は、SHOP.EXAMPLEでのお買い物ありがとうございます。");
			
			FileInputStream fileInputStream = new FileInputStream("/home/worker/Desktop/index.htm");
			// The file is decoded as Shift_JIS and read one character at a time into the buffer,
			// until read returns -1.
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "Shift_JIS");

			StringBuffer strBuffer = new StringBuffer();
			
			int read_char = 0;
			while((read_char=inputStreamReader.read()) != -1)
			{
			    char ch_read = (char)read_char;
			    strBuffer.append(ch_read);
			}
			
			// The converted text is placed between double quotes in the next script literal, so it
			// must contain no raw double quote or line break.
			String escaped_str = new String(UnicodeUtils.encodeToJsUnicodeEscapeSequence(strBuffer));
			System.out.println("unescaped str: \ufeff\u7e3a\u3085\uff4a\u7e3a\u5f8c\u2192\u7e3a\ufffd\uff03\u7e3a\u60b6\uff1e\u7e3a\uff7e\u7e3a\u5436\ufffd");
			System.out.println("unescaped str: \u7e3a\u3085\uff4a\u7e3a\u5f8c\u2192\u7e3a\ufffd\uff03\u7e3a\u60b6\uff1e\u7e3a\uff7e\u7e3a\u5436\ufffd");
			System.out.println("unescaped str: ￥ありがとうございます。");
			global.eval("var str2 = \"'World!'" + escaped_str + "\";");
			// str3 is "say: " plus str1, a space, str2 and "!!". It is read back through getMember
			// and printed from Java.
			global.eval("var str3 = objContext.getAttr(\"str0\") +  str1 + \" \" + str2 + \"!!\";");
			global.eval("java.lang.System.out.println(\"Don't \");");
			System.out.println(global.getMember("str3"));

			ESObject globalObject = globalEvaluator.getGlobalObject();

	        // Get the properties of the Global object
	        Enumeration properties = globalObject.getProperties();
	        System.out.println("\nAvailable members:");
	        while (properties.hasMoreElements())
	        {
	            System.out.println(properties.nextElement());
	        }
	        
			// Each eval is a separate call, but db and result persist as globals, so the later
			// statements can use them.
			global.eval("db = new Database(\"org.postgresql.Driver\");");
			global.eval("db.connect(\"" + DB_URL + "\", \"postgres\", \"\");");
			global.eval("result = db.executeRetrieval(\"SELECT * FROM item\");");
			// Prints one line per row, with each column value followed by a space.
			global.eval("while(result.next()){for(c in result)stdOut.print(result.getColumnItem(c) + \" \");stdOut.println();} // while(result.next())");
			
	        // With a = 1 and b = 2, c is 3, so c > 3 is false and the script prints "c <= 3".
	        StringBuilder sb2 = new StringBuilder();
	        sb2.append("var a = 1;\r\n");
	        sb2.append("var b = 2;\r\n");
	        sb2.append("var c = a + b;\r\n");
	        sb2.append("if(c > 3)\r\n");
	        sb2.append("{\r\n");
	        sb2.append("stdOut.println(\"c > 3\");\r\n");
	        sb2.append("}\r\n");
	        sb2.append("else\r\n");
	        sb2.append("{\r\n");
	        sb2.append("stdOut.println(\"c <= 3\");\r\n");
	        sb2.append("}\r\n");
	        
	        global.eval(sb2.toString());
		}
        catch (Exception jse)
        {
             jse.printStackTrace();
        }
	}
}
