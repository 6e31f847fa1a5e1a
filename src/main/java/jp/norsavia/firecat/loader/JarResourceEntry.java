/*
 * Records one jar entry together with the last-modified time seen when it was made; isModified
 * asks the repository whether that time has since moved on.
 */
package jp.norsavia.firecat.loader;

import java.net.URL;

public class JarResourceEntry implements IResourceEntry{

	JarRepository dirRepository = null;
	String path_name = "";
	URL resourceUrl = null;
	/**
	 * Baseline for isModified; it never changes, so after one change every later check stays true.
	 */
	long last_modified_time = 0;
	
	public JarResourceEntry(JarRepository dirRepository, String path_name, URL resourceUrl, long last_modified_time){
		this.dirRepository = dirRepository;
		this.path_name = path_name;
		this.resourceUrl = resourceUrl;
		this.last_modified_time = last_modified_time;
	}

	@Override
	public IRepository getRepository(){
		return this.dirRepository;
	}

	@Override
	public URL getUrl(){
		return this.resourceUrl;
	}

	@Override
	public String getPath_name(){
		return this.path_name;
	}


	@Override
	public boolean isModified(){
		return dirRepository.isResourceModifiedSinceTime(path_name, last_modified_time);
	}


	@Override
	public byte[] getResourceAsBytes(){
		return dirRepository.getResourceAsBytes(path_name);
	}

}//JarResourceEntry
