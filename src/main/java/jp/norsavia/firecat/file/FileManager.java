package jp.norsavia.firecat.file;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.norsavia.util.GenUtils;
import jp.norsavia.util.StrAttrContext;

/**
 * Turns paths and URIs into File/URI objects and knows the app home. MotorCore sets the app home
 * it was started with; until then it is the working folder.
 */
public class FileManager {

	/**
	 * Single shared instance, so every caller sees the same app home.
	 */
	public static final FileManager me = new FileManager();

	/**
	 * Until setAppHomePathStr is called, relative paths are taken against the working folder.
	 */
	private String app_home_path_str = System.getProperty("user.dir");

	private FileManager() {
	}

	public String getAppHomePathStr() {
		return this.app_home_path_str;
	}

	public void setAppHomePathStr(String app_home_path_str) {
		this.app_home_path_str = app_home_path_str;
	}

	/**
	 * raw_path is a URI path (as URL.getPath() gives it): escapes such as %20 are decoded. A
	 * string that is no valid URI is taken as a plain file path.
	 */
	public File createFileObjWithRawPathUsingUri(String raw_path) {
		try {
			return createFileObjWithUri(createUriObjWithRawPath(raw_path));
		} catch (URISyntaxException use) {
			// Reached for strings such as "a b.txt", where a space is not allowed in a URI; the
			// text is then used as it stands, with no decoding.
			return new File(raw_path);
		}
	}

	public URI createUriObjWithRawPath(String raw_path) throws URISyntaxException {
		return new URI(raw_path);
	}

	/**
	 * A URI without scheme gives a File of its path, so a relative URI stays a relative File; a
	 * "file:" URI gives its absolute path.
	 */
	public File createFileObjWithUri(URI uri) {
		return new File(uri.getPath());
	}

	public File createFileObj(File parent_path, String child_path) {
		return new File(parent_path, child_path);
	}

	/**
	 * The plain path is quoted where needed; the URI has no scheme.
	 */
	public URI createUriObj(String path) {
		try {
			// The multi-argument constructor quotes characters not allowed in a path, e.g. "a b"
			// becomes "a%20b".
			return new URI(null, null, path, null);
		} catch (URISyntaxException use) {
			// Rethrown unchecked so callers need no try block.
			throw new IllegalArgumentException(use.getMessage(), use);
		}
	}

	public StrAttrContext findActualPath(String base_path, String uri_path) {
		return GenUtils.findActualPath(base_path, uri_path);
	}

	/**
	 * e.g. "/usr/bin/javac -classpath a.jar:b.jar /work/x.java"; run with Runtime.exec, so no
	 * part may contain spaces.
	 */
	public String getJavacCompilationCmd(String javac_path, String[] class_path_arr, String src_path) {
		StringBuilder cmd = new StringBuilder(javac_path).append(" -classpath ");
		// Entries are joined with ':', e.g. {"a.jar", "b.jar"} gives "a.jar:b.jar".
		for (int i = 0; i < class_path_arr.length; i++) {
			if (i > 0) {
				cmd.append(':');
			}
			cmd.append(class_path_arr[i]);
		}
		return cmd.append(' ').append(src_path).toString();
	}
}
