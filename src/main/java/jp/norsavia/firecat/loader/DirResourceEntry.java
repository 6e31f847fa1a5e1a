/*
 * Holds one resource found by DirRepository: its path, its URL and the modification time read when
 * the entry was made. isModified and getResourceAsBytes pass the stored path back to the
 * repository, so both look at the file as it is now.
 */
package jp.norsavia.firecat.loader;

import java.net.URL;

public class DirResourceEntry implements IResourceEntry {

  DirRepository dirRepository = null;
  String path_name = "";
  URL resourceUrl = null;
  long last_modified_time = 0;
  public DirResourceEntry(DirRepository dirRepository, String path_name,
      URL resourceUrl, long last_modified_time) {
    this.dirRepository = dirRepository;
    this.path_name = path_name;
    this.resourceUrl = resourceUrl;
    this.last_modified_time = last_modified_time;
  }

  public IRepository getRepository() {
    return dirRepository;
  }

  public URL getUrl() {
    return resourceUrl;
  }

  public String getPath_name() {
    return path_name;
  }

  public boolean isModified() {
    // The stored time never changes, so after a change this keeps returning true until a new entry
    // is made.
    return dirRepository.isResourceModifiedSinceTime(path_name, last_modified_time);
  }

  public byte[] getResourceAsBytes() {
    return dirRepository.getResourceAsBytes(path_name);
  }
}
