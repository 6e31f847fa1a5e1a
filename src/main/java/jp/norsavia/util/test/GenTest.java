/*
 * Manual smoke test that prints the results of many utility and library calls in turn, for reading
 * by eye. It covers HTTP Accept headers, URL parsing, a ratio scheduler, byte-to-string
 * conversion, locale and session id generation, wildcard attribute mappers, path resolution, URI
 * normalization and priority-string comparison. Each step is independent; the only shared state is
 * the reused uri and key_arr variables.
 */
package jp.norsavia.util.test;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.session.SessionIdGenerator;
import jp.norsavia.io.DummyPrintStream;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.PriorityAndRegExPrecisionSortedAttrMapper;
import jp.norsavia.util.RatioScheduler;
import jp.norsavia.util.SortedAttrMapper;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.StrVector;
import jp.norsavia.weppli.WebLocale;

import org.w3c.www.http.HttpAccept;
import org.w3c.www.http.HttpFactory;
import org.w3c.www.mime.MimeType;
import org.w3c.www.mime.Utils;

public class GenTest {

	public static void main(String args[]) {
		// The line written through dps is labelled as one that should not appear, so any output
		// between "print?" and -1 shows what DummyPrintStream lets through.
		DummyPrintStream dps = new DummyPrintStream();
		System.out.println("print?");
		dps.println("Should not print!!");
		System.out.println(-1);

		HttpAccept accept = null;
		try {
			accept = HttpFactory.makeAccept(new MimeType(
			        "text/plain;q=0.8"));
			accept.setMimeType(new MimeType("text/plain;q=0.8"));
			System.out.println("accept: " + accept.getMimeType() + " : "
			        + accept.toExternalForm());

			// For this URL, java.net.URL keeps the ";jsessionid=..." part inside getPath, returns
			// "category_id=16" from getQuery and null from getUserInfo.
			URL url = new URL(
			        "http://localhost:8080/;jsessionid=glm0px6td1?category_id=16");
			System.out.println("protocol: " + url.getProtocol());
			System.out.println("host: " + url.getHost());
			System.out.println("path: " + url.getPath());
			System.out.println("user_info: " + url.getUserInfo());
			System.out.println("query_string: " + url.getQuery());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Twenty calls are enough to show several full cycles of the 3 "Reuseable" to 5 "New"
		// ratio.
		RatioScheduler sc = new RatioScheduler(3, "Reuseable", 5, "New");
		System.out.println("Start ration:");
		for(int i=0; i<20; i++){
			System.out.println("Step " + (i + 1) + ": " + sc.getNextRation());
		}
		System.out.println("End ration:");
		// Index 3 stays zero and index 4 is outside the decoded range, so new String(buff, 0, 3)
		// decodes only "hey" and prints length 3.
		byte[] buff = new byte[5];
		buff[0] = (byte) 'h';
		buff[1] = (byte) 'e';
		buff[2] = (byte) 'y';
		buff[4] = (byte) 'a';
		String buff_str = new String(buff, 0, 3);
		System.out.print(buff_str.length());
		System.out.println("!");
		
		// Four bytes of 49 are ASCII '1', so the left side prints "1111" beside what
		// GenUtils.parseInt returns for them with argument 2.
		byte[] hex_buff = { 49, 49, 49, 49 };
		System.out.println(new String(hex_buff) + ": " + GenUtils.parseInt(hex_buff, 2));
		
		WebLocale web_locale = new WebLocale("ja-JP");
		System.out.println("Language: " + web_locale.getLanguage());
		System.out.println("Country: " + web_locale.getCountry());
		
		//get session_id
		SessionIdGenerator sess_gen = new SessionIdGenerator();
		System.out.println("New session_id: " + sess_gen.generateNewSession_id());
		System.out.println("New session_id: " + sess_gen.generateNewSession_id());
		System.out.println("New session_id: " + sess_gen.generateNewSession_id());

		//Testing SortedAttrMapper
		SortedAttrMapper attr_mapper = new SortedAttrMapper(false);
		attr_mapper.setMap("/weblet/img/*", "a weblet file.");
		attr_mapper.setMap("*.nsp*", "an nsp* file.");
		attr_mapper.setMap("*.nsp", "an nsp file.");
		attr_mapper.setMap("*.nspx", "an nspx file.");
		attr_mapper.setMap("/script/*.*", "a script file.");
		attr_mapper.setMap("/weblet/img*", "a weblet file.");
		attr_mapper.setMap("/weblet/*", "a weblet file.");
		attr_mapper.setMap("/weblet/http/*", "a http weblet file.");
		
		String uri = "test.nsp";
		Object real_root = attr_mapper.getMappedAttr(uri);
		if (real_root != null){
			System.out.println("FileType: " + real_root);
		}
		else{
			System.out.println("Unknown FileType.");
		}
		// Keys are printed in the order the mapper returns them, which shows how it sorted the
		// patterns.
		String[] key_arr = attr_mapper.getMapAttrKeys();
		for(int i=0, len=key_arr.length; i<len; i++){
			System.out.println("key_arr[" + i + "]" + key_arr[i]);
		}
		
		String app_root = "/root/java/packages/firecat/webhost/DEFAULT/ROOT";
		uri = "/admin/index.nsp/some_usr/you/";
		// The URI has extra segments after index.nsp, so the result is split into an "actual_path"
		// and a "path_info" attribute, read back by those names.
		StrAttrContext ret_context = GenUtils.findActualPath(app_root, uri);
		System.out.println("actual_path: " + ret_context.getAttr("actual_path"));
		System.out.println("path_info: " + ret_context.getAttr("path_info"));
		
		//Testing URI normalization
		uri = "/admin/../../shop_1/index.jsp";
		// The ".." segments climb above the root, which tests how WebUri normalizes; java.net.URI
		// below leaves the path unchanged and gives a null scheme for this relative reference.
		WebUri uriobj = new WebUri(uri);
		System.out.println("raw_uri: " + uriobj.getRaw_uri());
		System.out.println("raw_uri: " + uriobj.getNormalized_uri());
		try{
			URI uri_obj = new URI(uri);
			System.out.println("scheme: " + uri_obj.getScheme());
			System.out.println("path: " + uri_obj.getPath());
		}
		catch(URISyntaxException use){
			use.printStackTrace();
		}
		System.out.println("char: [");
		System.out.println("char: 97");
		
		String[] temp_arr = {"6", "5", "4", "2", "1"};
		StrVector str_vec = new StrVector(temp_arr);
		// The vector holds descending strings with no "3", so the printed index shows where the
		// search would insert the missing value.
		int insert_index = GenUtils.getInsertIndexForSortedByRegExPrecisionStrVector(str_vec, "3", false, false);
		System.out.println("insert_index: " + insert_index);
		
		String str1 = "1.1.0.0.1.1.1";
		String str2 = "0.0.0.0.0.0.1";
		// Plain String.startsWith is false here because the first characters differ ('1' vs '0'),
		// so the GenUtils result can be compared against it.
		if(GenUtils.strStartsWith(str1, str2)){
			System.out.println("Starts with! GenUtils");
		}
		else{
			System.out.println("Does not start with! GenUtils");
		}
		
		if(str1.startsWith(str2)){
			System.out.println("Starts with!");
		}
		else{
			System.out.println("Does not start with!");
		}
		
		// comparePriorityTo may be called twice, once per branch test, with the same arguments.
		if(GenUtils.comparePriorityTo(str1, str2) > 0){
			System.out.println("Str1 has higher priority!");
		}
		else if(GenUtils.comparePriorityTo(str1, str2) < 0){
			System.out.println("Str2 has higher priority!");
		}
		else{
			System.out.println("Str1 and Str2 have the same priority!");
		}
		
		// Each mapping carries one of two priority strings, so the printed order shows how
		// priority and pattern precision combine.
		PriorityAndRegExPrecisionSortedAttrMapper prioritized_attr_mapper = new PriorityAndRegExPrecisionSortedAttrMapper(false, false);
		prioritized_attr_mapper.setMap("/weblet/img/*", "a weblet file.", "1.1.0.0.1.1.1");
		prioritized_attr_mapper.setMap("*.nsp*", "an nsp* file.", "0.0.0.0.0.0.1");
		prioritized_attr_mapper.setMap("*.nsp", "an nsp file.", "1.1.0.0.1.1.1");
		prioritized_attr_mapper.setMap("*.nspx", "an nspx file.", "0.0.0.0.0.0.1");
		prioritized_attr_mapper.setMap("/script/*.*", "a script file.", "1.1.0.0.1.1.1");
		prioritized_attr_mapper.setMap("/weblet/img*", "a weblet file.", "0.0.0.0.0.0.1");
		prioritized_attr_mapper.setMap("/weblet/*", "a weblet file.", "1.1.0.0.1.1.1");
		prioritized_attr_mapper.setMap("/weblet/*.*", "a weblet file.", "1.1.0.0.1.1.1");
		prioritized_attr_mapper.setMap("/weblet/http/*", "a http weblet file.", "0.0.0.0.0.0.1");
		
		key_arr = prioritized_attr_mapper.getMapAttrKeys();
		Object[] value_arr = prioritized_attr_mapper.getMapAttrValues();
		String[] priority_arr = prioritized_attr_mapper.getMapAttrPriorities();
		// The loop takes its bound from the key array and indexes values and priorities with the
		// same i, so all three arrays must be the same length and in the same order.
		for(int i=0, len=key_arr.length; i<len; i++){
			System.out.println("key_arr[" + i + "]" + key_arr[i] + ", " + value_arr[i] + ", " + priority_arr[i]);
		}
		String temp_filename = "test/test.css?";
		// The trailing "?" checks whether guessing by file name still finds the ".css" type.
		String temp_content_type = Utils.guessContentTypeFromName(temp_filename);
		System.out.println(temp_filename + ": " + temp_content_type);
	}

}
