/*
 * Read access to one content-type mapping, adding its identifier, content type and extensions to
 * the priority data of IPriorityInfo.
 */
package jp.norsavia.firecat.page;

import jp.norsavia.firecat.config.IPriorityInfo;

public interface IContentTypeMapInfo extends IPriorityInfo
{
	public String getIdt_name();
	
	public String getContentType();
	
	public String [] getExtTypes();
}
