package jp.norsavia.firecat.loader;

import java.net.URL;

//for non-manage resources, default manage jar files.
//link resource is path, not used when not allow linking local dir only.
public interface IResourceEntry{
	public IRepository getRepository();
	public URL getUrl();
	public String getPath_name();
	/**
	 * True when the resource has changed since this entry was created.
	 */
	public boolean isModified();
	public byte[] getResourceAsBytes();
}
