package jp.norsavia.firecat.loader;

import java.net.URI;
import java.net.URL;

/**
 * Source of resources identified by slash-separated path names.
 */
public interface IRepository{
	//When 'allow_linking', only 'jar' repository can link to manage by load resource and unload his resource by 'destroy'.
	//'dir' repository to watch only resource entries, update entries that is fresh.
	//default manage flag.
	public static final int LOCAL_DIR = 11;
	public static final int LOCAL_JAR = 22;
	public static final int REMOTE_JAR = 44;
	
	public boolean isUsed();//used to 'this' repository as is any.
	public boolean isAllow_linking();
	
	public boolean isRemote(); //remote url (http:// or ftp://....)
	public boolean isExisting(); //existing check

	public URI getRepositoryUri();

	/**
	 * Returns null when the path is absent or no modification time is known.
	 */
	public IResourceEntry getResourceEntry (String path_name);//nullable
	
	public URL getResourceUrl (String path_name);
	public URL [] getResourceUrls (String path_name_prefix);
	
	public byte[] getResourceAsBytes(String path_name);
	
	public void destroy();//destroy child entry and self resources 
}
