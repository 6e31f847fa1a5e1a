/*
 * Parses one multipart request body in the constructor, with a 16 MiB limit, and writes its
 * uploaded parts to files under the weppli's resources. Each write method turns a weppli-relative
 * path into a File through the weppli context's resource URL. It then asks the parsed request for
 * the part's contents and copies them with writeFileBuffered. The image variants first probe the
 * contents with ImageInfo and write nothing if the probe fails. A write that finds no part or no
 * image returns an empty string, while a failed write throws RuntimeException. The parameter
 * helpers share isSpecified, which treats null, "" and "null" alike.
 */
package jp.norsavia.firecat.util.multipartrequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.StrVector;
import jp.norsavia.weppli.nsp.IPageContext;
import org.devlib.schmidt.imageinfo.ImageInfo;

public class RequestFileProcessor {

	/**
	 * Source of both the request to parse and the weppli context used to map paths to files.
	 */
	IPageContext pageContext=null;

	WebletMultipartRequest webletMultipartRequest=null;

	Enumeration paramNameEnum=null;
	/**
	 * Holds the names seen at construction; getVerifiedMultipartRequestParamValue uses it to tell
	 * a name sent without a usable value from one never sent.
	 */
	StrVector paramNameVector=null;
	
	/**
	 * Snapshot handed out as is by getUniqueReqParamNames, so every call returns this same array.
	 */
	String[] param_names_arr=null;

	public RequestFileProcessor(IPageContext pageContext) {

		this.pageContext=pageContext;

		webletMultipartRequest=new WebletMultipartRequest();
		// The limit is 1024 * 1024 * 16 = 16,777,216 bytes. Parsing happens here, before the
		// parameter names are read below.
		webletMultipartRequest.configureRequest(
				pageContext.getRequest(), 1024 * 1024 * 16);//M Bytes
		paramNameEnum=webletMultipartRequest.getParameterNames();
		paramNameVector=new StrVector();
		while (paramNameEnum.hasMoreElements()) {
			paramNameVector.addStr((String) paramNameEnum.nextElement());
		}

		param_names_arr=paramNameVector.getAllStrs();
	}

	public String[] getUniqueReqParamNames() {
		
		return param_names_arr;
	}

	public Enumeration getParameterNames() {

		return webletMultipartRequest.getParameterNames();
	}

	public long getFileSize(String str_name) {

		return webletMultipartRequest.getFileSize(str_name);
	}

	/**
	 * A relative_dir that starts with "/" is taken from the weppli root; any other is joined to
	 * the weblet's own directory, so if that directory is "shop/" then "up/" becomes "/shop/up/".
	 * Returns the stored name, with the lowercase format name appended when fg_append_img_format
	 * is set.
	 */
	public String writeImgToDir(String param_name, String filename,
			String relative_dir, boolean fg_append_img_format) {

		File filePath=null;
		String file_path=null;
		// 相対パスからDirFileパス取得Start
		// getResourceUrl takes a path relative to the weppli, so its context path is not prepended.
		if (relative_dir.startsWith("/")) {
			file_path=relative_dir;
		} else {
			file_path="/"
							+ pageContext
									.getRequest()
									.getWebletDirPathRelativeToWeppliContext()
							+ relative_dir;
		}
		filePath=
				FileManager.me
						.createFileObjWithRawPathUsingUri(pageContext
								.getWeppliContext()
								.getResourceUrl(file_path).toExternalForm());
		// 相対パスからDirFileパス取得End

		String formatName=null;
		String full_filename="";
		ImageInfo ii=new ImageInfo();
		InputStream fileInputStream=null;
		fileInputStream=webletMultipartRequest.getFileContents(param_name);
		if (fileInputStream != null) {
			ii.setInput(fileInputStream);
			// Content that ImageInfo cannot identify is not written and gives an empty result.
			if (ii.check()) {
				if (fg_append_img_format) {
					// For a probe reporting "PNG" and filename "logo", full_filename becomes
					// "logo.png".
					formatName=ii.getFormatName().toLowerCase();
					full_filename=filename + "." + formatName;
				} else {
					full_filename=filename;
				}
				File file=FileManager.me.createFileObj(filePath, full_filename);
				try {
					// Comparing canonical paths rejects a filename, such as one holding "../",
					// that would resolve outside filePath.
					if (!isWithinDir(filePath, file)) {
						throw new IOException("invalid file name: " + full_filename);
					}
					// createNewFile leaves an existing file in place; the FileOutputStream opened
					// by writeFileBuffered then truncates and overwrites it.
					file.createNewFile();
					// The contents are requested again rather than reusing fileInputStream, whose
					// leading bytes check() has already read.
					writeFileBuffered(
							webletMultipartRequest.getFileContents(param_name),
							file);
				} catch (Exception e) {
					// Only the message is logged; the cause reaches the caller wrapped in an
					// unchecked exception, so no empty result is returned on this path.
					AppLogger.out.printlnDebug(e.getMessage());
					full_filename="";
					throw new RuntimeException(e);
				}
			} else {
				full_filename="";
			}
		} else {
			full_filename="";
		}
		return full_filename;
	}

	/**
	 * file_pathname is taken from the weppli root, with a leading "/" added if missing, so
	 * "img/a.png" becomes "/img/a.png". The path is used as given, with no extension appended and
	 * no directory check, and the returned string is the resolved File path.
	 */
	public String writeImgToFilePath(String param_name, String file_pathname) {

		File filePath=null;
		if (!file_pathname.startsWith("/")) {
			file_pathname="/" + file_pathname;
		}
		filePath=
				FileManager.me
						.createFileObjWithRawPathUsingUri(pageContext
								.getWeppliContext()
								.getResourceUrl(file_pathname)
								.toExternalForm());
		String actual_file_pathname=filePath.toString();
		String formatName=null;
		ImageInfo ii=new ImageInfo();
		InputStream fileInputStream=null;
		fileInputStream=webletMultipartRequest.getFileContents(param_name);
		if (fileInputStream != null) {
			ii.setInput(fileInputStream);
			if (ii.check()) {
				formatName=ii.getFormatName().toLowerCase();
				try {
					filePath.createNewFile();
					writeFileBuffered(
							webletMultipartRequest.getFileContents(param_name),
							filePath);
				} catch (Exception e) {
					AppLogger.out.printlnDebug(e.getMessage());
					actual_file_pathname="";
					throw new RuntimeException(e);
				}
			} else {
				actual_file_pathname="";
			}
		} else {
			actual_file_pathname="";
		}
		return actual_file_pathname;
	}

	/**
	 * Follows the same path rules as writeImgToDir, but writes any uploaded content without an
	 * image probe and uses the filename as given; failures are rethrown without logging.
	 */
	public String writeFileToDir(String param_name, String filename,
			String relative_dir) {

		File filePath=null;
		String file_path=null;
		// 相対パスからDirFileパス取得Start
		// getResourceUrl takes a path relative to the weppli, so its context path is not prepended.
		if (relative_dir.startsWith("/")) {
			file_path=relative_dir;
		} else {
			file_path="/"
							+ pageContext
									.getRequest()
									.getWebletDirPathRelativeToWeppliContext()
							+ relative_dir;
		}
		filePath=
				FileManager.me
						.createFileObjWithRawPathUsingUri(pageContext
								.getWeppliContext()
								.getResourceUrl(file_path).toExternalForm());
		// 相対パスからDirFileパス取得End

		String full_filename="";
		InputStream fileInputStream=null;
		fileInputStream=webletMultipartRequest.getFileContents(param_name);
		if (fileInputStream != null) {
			full_filename=filename;
			File file=FileManager.me.createFileObj(filePath, full_filename);
			try {
				if (!isWithinDir(filePath, file)) {
					throw new IOException("invalid file name: " + full_filename);
				}
				file.createNewFile();
				writeFileBuffered(
						webletMultipartRequest.getFileContents(param_name),
						file);
			} catch (Exception e) {
				full_filename="";
				throw new RuntimeException(e);
			}
		} else {
			full_filename="";
		}
		return full_filename;
	}

	/**
	 * Writes any uploaded content to a weppli-root path resolved as in writeImgToFilePath,
	 * returning the resolved File path, or an empty string when the part has no contents.
	 */
	public String writeFileToFilePath(String param_name, String file_pathname) {

		File filePath=null;
		if (!file_pathname.startsWith("/")) {
			file_pathname="/" + file_pathname;
		}
		filePath=
				FileManager.me
						.createFileObjWithRawPathUsingUri(pageContext
								.getWeppliContext()
								.getResourceUrl(file_pathname)
								.toExternalForm());
		String actual_file_pathname=filePath.toString();
		InputStream fileInputStream=null;
		fileInputStream=webletMultipartRequest.getFileContents(param_name);
		if (fileInputStream != null) {
			try {
				filePath.createNewFile();
				writeFileBuffered(
						webletMultipartRequest.getFileContents(param_name),
						filePath);
			} catch (Exception e) {
				actual_file_pathname="";
				throw new RuntimeException(e);
			}
		} else {
			actual_file_pathname="";
		}
		return actual_file_pathname;
	}

	/**
	 * A separator is appended to the directory before the prefix test, so "/data/upload/x" does
	 * not pass for directory "/data/up". The directory itself also fails, since "/data/up" does
	 * not start with "/data/up/".
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {

		String dir_path=dir.getCanonicalPath();
		if (!dir_path.endsWith(File.separator)) {
			dir_path=dir_path + File.separator;
		}
		return file.getCanonicalPath().startsWith(dir_path);
	}

	/**
	 * Both checks must pass: the client's filename must end in a listed image extension, and
	 * ImageInfo must recognise the contents. The two formats are not compared, so a ".png" name
	 * holding JPEG data passes.
	 */
	public boolean checkImg(String param_name) {

		boolean ret_bool=false;

		String base_name=
				webletMultipartRequest.getBaseFilename(param_name);
		String img_format=getImg_formatForImg_name(base_name);
		if (isSpecified(img_format)) {
			ImageInfo ii=new ImageInfo();
			InputStream fileInputStream=null;
			fileInputStream=
					webletMultipartRequest.getFileContents(param_name);
			if (fileInputStream != null) {
				ii.setInput(fileInputStream);
				if (ii.check()) {
					ret_bool=true;
				}
			}

		}
		return ret_bool;
	}

	/**
	 * Matches the suffix case-insensitively, so "Photo.JPG" gives "jpeg", as does ".jpeg". Any
	 * other name gives an empty string, which isSpecified rejects.
	 */
	public String getImg_formatForImg_name(String img_name) {

		String img_format="";

		String img_name_lc=img_name.toLowerCase();
		if (img_name_lc.endsWith(".jpg") || img_name_lc.endsWith(".jpeg")) {
			img_format="jpeg";
		} else if (img_name_lc.endsWith(".gif")) {
			img_format="gif";
		} else if (img_name_lc.endsWith(".png")) {
			img_format="png";
		} else if (img_name_lc.endsWith(".bmp")) {
			img_format="bmp";
		} else if (img_name_lc.endsWith(".pcx")) {
			img_format="pcx";
		} else if (img_name_lc.endsWith(".ico")) {
			img_format="ico";
		}

		return img_format;
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1. The finally block closes the input, which
	 * also closes source, and flushes and closes the output, even when the copy fails.
	 */
	public void writeFileBuffered(InputStream source, File dest)
			throws Exception {

		long totalRead=0l;

		BufferedInputStream input=null;
		BufferedOutputStream output=null;

		try {
			input=new BufferedInputStream(source);
			output=new BufferedOutputStream(new FileOutputStream(dest));

			int bytesRead=0;
			byte[] buffer=new byte[8192];

			while (bytesRead != -1) {
				bytesRead=input.read(buffer, 0, 8192);
				if (bytesRead != -1) {
					totalRead+=bytesRead;
					output.write(buffer, 0, bytesRead);
				}
			}

		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	public String getBaseFilename(String req_param_name) {
		return webletMultipartRequest.getBaseFilename(req_param_name);
	}

	public String getMultipartRequestParamValue(String param_name) {
		return webletMultipartRequest.getURLParameter(param_name);
	}

	public String getVerifiedMultipartRequestParamValue(String param_name) {
		
		// An empty default counts as unspecified, so a name that was never sent yields null.
		return getVerifiedMultipartRequestParamValue(param_name, "");
	}
	
	/**
	 * Resolves in order: a specified value; the string "null" when the name was sent without a
	 * usable value; a specified default_value; otherwise null. E.g. a field sent empty gives
	 * "null", while an unsent field with default "0" gives "0" and with default "" gives null.
	 */
	public String getVerifiedMultipartRequestParamValue(String param_name, String default_value) {
		
		String temp_param_value =webletMultipartRequest.getURLParameter(param_name);
		String return_value="";

		if(isSpecified(temp_param_value)){
			return_value=temp_param_value;
		}else if(paramNameVector.contains(param_name)){
			
			return_value="null";
		}else if(isSpecified(default_value)){
			
			return_value=default_value;
		}else{
			
			return_value=null;
		}
		
		return return_value;
	}
	
	/**
	 * Copies every value sent under the name into an array, or returns null when the request has
	 * no values for it.
	 */
	public String[] getMultipartRequestParamValues(String param_name) {
		
		String[] value_arr=(String[]) null;
		Enumeration valueEnum=null;
		StrVector valueVector=null;
		if ((valueEnum=webletMultipartRequest.getURLParameters(param_name)) != null) {

			valueVector=new StrVector();

			while (valueEnum.hasMoreElements()) {

				valueVector.addStr((String) valueEnum.nextElement());
			}
			value_arr=new String[valueVector.size()];
			for (int i=0; i < value_arr.length; i++) {
				value_arr[i]=valueVector.getStrAt(i);
			}

			return value_arr;

		} else {
			value_arr=(String[]) null;

		}

		return value_arr;
	}

	/**
	 * Returns the directory part of a URI and keeps a leading "/", so "/a/b/c.html" gives "/a/b/"
	 * and "a/b" gives "a/". A URI ending in "/" comes back unchanged. The URI must be non-empty,
	 * since substring(0, 1) throws on an empty string.
	 */
	public String getPathForURI(String uri)
	{
		String path = "";
		int i;
		String[] str_array=parseDelimitedToStrArray(uri, "/");
		
		// 先頭が"/"だった場合は"/"から始める。
		if(uri.substring(0, 1).equals("/"))
		{
			path = "/";
		}
		
		// "/"で終わる場合はそのまま返す。それ以外は最後をファイルとみなす。
		if(uri.substring(uri.length() -1).equals("/"))
		{
			return uri;
		}

		for (i=0; i < str_array.length -1; i++) {
			path += str_array[i] + "/";
		}
		
		
		return path;
	}
	
	/**
	 * StringTokenizer treats each char of delim as a separator and skips empty tokens, so "a//b"
	 * gives {"a", "b"}; each token is then trimmed.
	 */
	public static String[] parseDelimitedToStrArray(String str, String delim) {
		
		StringTokenizer strTokenizer=new StringTokenizer(
				str, delim);
		int token_count=strTokenizer.countTokens();
		String[] str_array=new String[token_count];
		for (int i=0; i < token_count; i++) {
			
			str_array[i]=strTokenizer.nextToken().trim();
		}
		return str_array;
	}	

	/**
	 * True only for a non-null string that is neither empty nor the text "null".
	 */
	public boolean isSpecified(String str){
		
		boolean result;
		
		result=false;
		
		if(str != null){
			if(!str.equals("")){
				if(!str.equals("null")){
					result=true;
				}
			}
		}
		
		return result;
	}	
}
