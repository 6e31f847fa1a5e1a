/*
 * Wraps one jar file as a source of class and resource bytes for the loaders. Every constructor
 * ends in construct, which builds a "jar:<uri>!/" base URL and opens the JarFile, through a
 * JarURLConnection when the repository is marked remote and from a local File otherwise. Lookups
 * all read through that open JarFile: getResourceUrl appends the entry path to the base URL, and
 * getResourceAsBytes reads the entry whole. getResourceEntry stamps an entry with its current
 * last-modified time, which isResourceModifiedSinceTime later compares against. The JarFile stays
 * open until destroy closes it.
 */
package jp.norsavia.firecat.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.config.ConfigRtException;

public class JarRepository implements IRepository{

	URI repositoryPathUri = null;
	URL repositoryPathUrl = null;
	/**
	 * Base "jar:...!/" string; each resource URL is this string plus the entry path.
	 */
	String repository_url_path_str = null;
	
	boolean fg_allow_linking = false;
	/**
	 * Set the first time getResourceUrl finds an entry; nothing here clears it again.
	 */
	boolean fg_repository_used = false;
	boolean fg_is_remote_repository = false;

	private JarFile jarFile = null;
	/**
	 * Left null for remote jars; for local jars it is either given by the File constructor or
	 * derived from the URI in construct.
	 */
	private File repository_pathFile = null;

	public JarRepository(URI repositoryPathUri, boolean fg_is_remote_repository, boolean fg_allow_linking){
		construct(repositoryPathUri, fg_is_remote_repository, fg_allow_linking);
	}
	
	public JarRepository(File repository_pathFile, boolean fg_is_remote_repository, boolean fg_allow_linking){
		// Must be set before construct runs, because construct only derives a File when this is
		// still null.
		this.repository_pathFile = repository_pathFile;
		construct(repository_pathFile.toURI(), fg_is_remote_repository, fg_allow_linking);
	}

	public JarRepository(String repository_path_str, boolean fg_is_remote_repository, boolean fg_allow_linking){
		try {
			construct(FileManager.me.createUriObjWithRawPath(repository_path_str), fg_is_remote_repository, fg_allow_linking);
		} catch(URISyntaxException use){
			throw new ConfigRtException(use);
		}
	}
	
	
	private void construct(URI repositoryPathUri, boolean fg_is_remote_repository, boolean fg_allow_linking){
		this.repositoryPathUri = repositoryPathUri;
		this.fg_allow_linking = fg_allow_linking;
		this.fg_is_remote_repository = fg_is_remote_repository;
		try {
			// For example, file:/opt/app/lib/a.jar gives "jar:file:/opt/app/lib/a.jar!/"; the
			// trailing "!/" lets entry paths be appended directly.
			this.repository_url_path_str = "jar:"+repositoryPathUri.toURL().toString()+"!/";
			this.repositoryPathUrl = new URL(repository_url_path_str);
			
			if(fg_is_remote_repository){
				// The JarURLConnection supplies the JarFile for the URL, so no local File is
				// needed.
				jarFile = ((JarURLConnection)repositoryPathUrl.openConnection()).getJarFile();
			} else {
				AppLogger.out.printlnDebug("repository_pathFile: "+repository_pathFile);
				if(repository_pathFile == null){
					repository_pathFile = FileManager.me.createFileObjWithUri(repositoryPathUri);
				}//when repository_pathFile is null
				jarFile = new JarFile(repository_pathFile);
			}
		} catch(MalformedURLException mue){
			throw new ConfigRtException(mue);
		} catch(IOException ioe){
			throw new ConfigRtException(ioe);
		}
	}

	@Override
	public boolean isUsed(){
		return fg_repository_used;
	}
	
	@Override
	public boolean isAllow_linking(){
		return fg_allow_linking;
	}

	@Override
	public URI getRepositoryUri(){
		return repositoryPathUri;
	}

	@Override
	public IResourceEntry getResourceEntry (String path_name){
		IResourceEntry ret_resourceEntry = null;
		URL resourceUrl = getResourceUrl(path_name);
		if(resourceUrl != null){
			try {
				URLConnection urlConnection = resourceUrl.openConnection();
				long last_modified_time = urlConnection.getLastModified();
				// URLConnection reports 0 when the time is unknown; no entry is made then, so a
				// caller caching the result has nothing to ask isModified.
				if(last_modified_time != 0){
					ret_resourceEntry = new JarResourceEntry(this, path_name, resourceUrl, last_modified_time);
				}
			} catch(IOException ioe){
				throw new RuntimeException(ioe);
			}
		}//(resourceUrl != null){
		return ret_resourceEntry;
	}//IResourceEntry getResourceEntry (String path_name){

	@Override
	public URL getResourceUrl (String path_name){
		// Jar entry names have no leading slash, so "/a/B.class" is looked up as "a/B.class".
		if(GenUtils.strStartsWith(path_name, "/")){
			path_name = path_name.substring(1);
		}
		URL ret_url = null;
		JarEntry jarEntry = jarFile.getJarEntry(path_name);
		if(jarEntry != null){
			try {
				if(fg_repository_used == false){ //flag up when repository get something to use.
					fg_repository_used = true;
				}
				// For example "jar:file:/opt/app/lib/a.jar!/a/B.class".
				ret_url = new URL(repository_url_path_str+path_name);
			} catch(MalformedURLException mue){
				throw new RuntimeException(mue);
			}
		}//(jarEntry != null){
		return ret_url;
	}

	@Override
	public URL [] getResourceUrls (String path_name_prefix){
		return null;
	}

	public InputStream getResourceAsStream(String path_name){
		// Returns null when the entry is absent; otherwise the caller owns the open stream.
		InputStream ret_inputStream = null;
		JarEntry jarEntry = jarFile.getJarEntry(path_name);
		if(jarEntry != null){
			try{
				ret_inputStream = jarFile.getInputStream(jarEntry);
			} catch(IOException ioe){
				throw new RuntimeException(ioe);
			}
		}//(jarEntry != null){
		return ret_inputStream;
	}

	@Override
	public byte[] getResourceAsBytes(String path_name){
		byte[] ret_buff = (byte[])null;
		JarEntry jarEntry = jarFile.getJarEntry(path_name);
		if(jarEntry != null) {
			try {
				// Reads exactly the entry's recorded size; a stream that ends sooner raises
				// IOException, which is rethrown unchecked.
				ret_buff = readBytesFromInputStream(jarFile.getInputStream(jarEntry), (int)jarEntry.getSize());
			} catch(IOException ioe){
				throw new RuntimeException(ioe);
			}
		}//(jarEntry != null){
		return ret_buff;
	}

	public byte[] readBytesFromInputStream(InputStream inputStream, int length) throws IOException {
		byte[] ret_buff = new byte[length];
		int bytes_read = 0;
		// Loops because one read may return fewer bytes than asked; with length 10, a read of 6 is
		// followed by a read of the remaining 4 at offset 6.
		while (bytes_read < length) {
			int bytes_read_curr = inputStream.read(ret_buff, bytes_read, length - bytes_read);
			if (bytes_read_curr == -1) throw new IOException("Unexpected end of stream");
			bytes_read += bytes_read_curr;
		}
		return ret_buff;
	}//readBytesFromInputStream

	public boolean isResourceModifiedSinceTime(String path_name, long since_modified_time){
		boolean ret_bool = false;
		URL resourceUrl = getResourceUrl(path_name);
		if(resourceUrl != null){
			try {
				URLConnection urlConnection = resourceUrl.openConnection();
				long last_modified_time = urlConnection.getLastModified();
				// Modified if the current time is later than the recorded one, or is unknown (0)
				// while one was recorded: 1000 then 1500 is true, 1000 then 0 is true, 0 then 0 is
				// false. An entry that no longer exists reports false.
				if((since_modified_time < last_modified_time)
					|| ((last_modified_time == 0) && (since_modified_time != 0))) ret_bool = true;
			} catch(IOException ioe){
				throw new RuntimeException(ioe);
			}
		}//(resourceUrl != null){
		return ret_bool;
	}

	
	@Override
	public boolean isRemote(){
		return fg_is_remote_repository;
	}
	
	@Override
	public boolean isExisting(){
		boolean ret_bool = false;
		// A remote jar counts as existing once it was opened; a local one is checked on disk each
		// time.
		if(fg_is_remote_repository){
			if(jarFile != null) ret_bool = true;
		} else {
			ret_bool = repository_pathFile.exists();
		}
		return ret_bool;
	}

	@Override
	public void destroy(){
		if(jarFile != null){
			try{
				// Every lookup reads through jarFile, so the repository should not be used after
				// this.
				jarFile.close();
			} catch(IOException ioe){
				throw new RuntimeException(ioe);
			}//try{
		}
	}//destroy

}//JarRepository
