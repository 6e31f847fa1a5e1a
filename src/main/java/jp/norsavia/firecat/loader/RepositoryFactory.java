/*
 * Turns a repository location string into a URI and, when the URI has no scheme or the "file"
 * scheme, into a canonical file resolved against a base directory. From that it builds a
 * repository object or a list of archive paths. The methods share the same steps: parse the
 * string, resolve a relative path against basePath, canonicalize it, and, when linking is not
 * allowed, require the canonical path to lie under basePath. Parse failures, I/O failures and a
 * path outside basePath are all rethrown as the unchecked ConfigRtException.
 */
package jp.norsavia.firecat.loader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.util.FileExtFilter;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.config.ConfigRtException;

public class RepositoryFactory {
	private static String[] allowed_ext_arr = {".jar", ".zip"};
	/**
	 * Filter passed to listFiles in getJarPathsFromDir, built from the extensions above and shared
	 * by every call.
	 */
	private static FileExtFilter jarFileExtFilter = new FileExtFilter(allowed_ext_arr);
	
	public static IRepository createRepository(File basePath, String repository_uri_str, boolean fg_allow_linking) {
		IRepository ret_repository = null;
		return ret_repository;
	}
	
	/**
	 * Runs the same resolution and containment checks as createDirRepository, but returns the
	 * parsed URI in string form rather than the resolved file path. When the scheme is neither
	 * absent nor "file", no file checks run at all.
	 */
	public static String getDirPath(File basePath, String repository_uri_str, boolean fg_allow_linking) {
		URI repository_uri_obj = null;
		try {
			repository_uri_obj = FileManager.me.createUriObjWithRawPath(repository_uri_str);
		} catch (URISyntaxException use) {
			throw new ConfigRtException(use);
		}
		String repository_scheme = repository_uri_obj.getScheme();
		if (repository_scheme == null || repository_scheme.equalsIgnoreCase("file")) {
			File repository_pathFile = null;
			try {
				repository_pathFile = FileManager.me.createFileObjWithUri(repository_uri_obj);
				if (!repository_pathFile.isAbsolute() && basePath != null) {
					repository_pathFile = FileManager.me.createFileObj(
						basePath, repository_pathFile.getPath());
				}
				// Canonicalizing resolves ".", ".." and symbolic links before the containment
				// test, so "lib/../../x" under base /app becomes /x and fails that test.
				repository_pathFile = repository_pathFile.getCanonicalFile();
				if (!fg_allow_linking) {
					// The containment test compares canonical path elements; basePath must be
					// non-null here even though the relative-path branch above tolerates null.
					if (!repository_pathFile.toPath().startsWith(basePath.toPath())) {
						throw new ConfigRtException("Linking not allowed for: " +
							repository_pathFile.toString());
					}
				}
			} catch (IOException ioe) {
				throw new ConfigRtException(ioe);
			}
		}
		return repository_uri_obj.toString(); 
	}
	
	public static IRepository createDirRepository(File basePath, String repository_uri_str, boolean fg_allow_linking) {
		IRepository ret_repository = null;
		URI repository_uri_obj = null;
		try {
			repository_uri_obj = FileManager.me.createUriObjWithRawPath(repository_uri_str);
		} catch (URISyntaxException use) {
			throw new ConfigRtException(use);
		}
		String repository_scheme = repository_uri_obj.getScheme();
		if (repository_scheme == null || repository_scheme.equalsIgnoreCase("file")) {
			File repository_pathFile = null;
			try {
				// A leading "/" or an absolute file path is used as is; anything else, including
				// a relative "file:" URI, is resolved against basePath.
				repository_pathFile = FileManager.me.createFileObjWithUri(repository_uri_obj);
				if (!GenUtils.strStartsWith(repository_uri_str, "/") && !repository_pathFile.isAbsolute()) {
					repository_pathFile = FileManager.me.createFileObj(
						basePath, repository_pathFile.getPath());
				}
				repository_pathFile = repository_pathFile.getCanonicalFile();
				if (!fg_allow_linking) {
					if (!repository_pathFile.toPath().startsWith(basePath.toPath())) {
						throw new ConfigRtException("Linking not allowed for: " + repository_pathFile.toString());
					}
				}
				// A directory that does not exist yields null rather than an exception, so callers
				// must check the result for null.
				if (repository_pathFile.exists()) {
					ret_repository = new DirRepository(repository_pathFile, fg_allow_linking);
				}
			} catch (IOException ioe) {
				throw new ConfigRtException(ioe);
			}
		}
		return ret_repository;
	}
	
	public static IRepository createJarRepository(File basePath, String repository_uri_str, boolean fg_allow_linking) {
		IRepository ret_repository = null;
		URI repository_uri_obj = null;
		try {
			repository_uri_obj = FileManager.me.createUriObjWithRawPath(repository_uri_str);
		} catch (URISyntaxException use) {
			throw new ConfigRtException(use);
		}
		
		String repository_scheme = repository_uri_obj.getScheme();
		// A scheme other than "file", such as http, goes to JarRepository as the raw string with
		// true as the second argument. This skips both path resolution and the linking check.
		if (repository_scheme != null && !repository_scheme.equalsIgnoreCase("file")) {
			ret_repository = new JarRepository(repository_uri_str, true, fg_allow_linking);
		} else {
			File repository_pathFile = null;
			try {
				repository_pathFile = FileManager.me.createFileObjWithUri(repository_uri_obj);
				if (!repository_pathFile.isAbsolute() && basePath != null) {
					repository_pathFile = FileManager.me.createFileObj(
						basePath, repository_pathFile.getPath());
				}
				repository_pathFile = repository_pathFile.getCanonicalFile();
				if (!fg_allow_linking) {
					if (!repository_pathFile.toPath().startsWith(basePath.toPath())) {
						throw new ConfigRtException("Linking not allowed for: " +
							repository_pathFile.toString());
					}
				}
				// Unlike createDirRepository, this branch does not check that the archive exists
				// before building the repository.
				ret_repository = new JarRepository(repository_pathFile, false, fg_allow_linking);
			} catch (IOException ioe) {
				throw new ConfigRtException(ioe);
			}
		}
		return ret_repository;
	}
	
	/**
	 * Lists the archives directly inside the resolved directory and returns their canonical paths
	 * in the order listFiles gives, which is unspecified. It returns null when the directory does
	 * not exist and an empty array when no file matches. Unlike the other methods, the string is
	 * turned into a File directly, with no scheme check.
	 */
	public static String[] getJarPathsFromDir(File basePath, String repository_uri_str, boolean fg_allow_linking) {
		String[] ret_str_arr = (String[])null;
		File repository_pathFile = null;
		try {
			repository_pathFile = FileManager.me.createFileObjWithRawPathUsingUri(repository_uri_str);
			if (!repository_pathFile.isAbsolute() && basePath != null) {
				repository_pathFile = FileManager.me.createFileObj(
					basePath, repository_pathFile.getPath());
			}
			repository_pathFile = repository_pathFile.getCanonicalFile();
			if (repository_pathFile.exists()) {
				File[] file_arr = repository_pathFile.listFiles(jarFileExtFilter);
				int file_count = file_arr.length;
				ret_str_arr = new String[file_count];
				for (int i = 0; i < file_count; i++) {
					// Each entry is canonicalized separately, so a symbolic link inside the
					// directory is judged by its target. A single entry outside basePath aborts
					// the whole call.
					ret_str_arr[i] = file_arr[i].getCanonicalPath();
					if (!fg_allow_linking) {
						if (!new File(ret_str_arr[i]).toPath().startsWith(basePath.toPath())) {
							throw new ConfigRtException("Linking not allowed for: " +
								repository_pathFile.toString());
						}
					}
				}
			}
		} catch (IOException ioe) {
			throw new ConfigRtException(ioe);
		}
		return ret_str_arr;
	}
}
