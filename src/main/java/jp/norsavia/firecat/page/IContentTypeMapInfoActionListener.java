/*
 * Callback for changes to the set of content-type mappings: one added, one removed, or one
 * replaced, with update receiving both the old and the new mapping.
 */
package jp.norsavia.firecat.page;

public interface IContentTypeMapInfoActionListener 
{
	public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo);
	
	public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo);
	
	public void updateContentTypeMapInfo(IContentTypeMapInfo oldContentTypeMapInfo,IContentTypeMapInfo newContentTypeMapInfo);
}
