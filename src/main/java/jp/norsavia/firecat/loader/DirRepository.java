/*
 * Serves resources from one local directory: each lookup strips a leading slash, resolves the name
 * against the root, canonicalizes it and, unless linking is allowed, rejects any result outside
 * the root. getResourceUrl is the shared gate that the entry, stream, byte and modification
 * methods build on, while the two listing methods apply the same check to a directory. A
 * successful URL lookup or URL listing marks the repository as used. The linking flag is fixed at
 * construction.
 */
package jp.norsavia.firecat.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.util.GenUtils;

/**
 * URIパスに含まれるディレクトリに横断的にアクセスできる
 * 具象リポジトリーインスタンス。
 */
public class DirRepository implements IRepository {

  URI repositoryPathUri = null;
  /**
   * Lookups resolve names against this File and compare canonical results with its path.
   */
  File repositoryPath = null;

  /**
   * When true, canonical paths that leave the root, for example through a symbolic link or "..",
   * are still served.
   */
  boolean fg_allow_linking = false;

  public DirRepository(URI url, boolean allow_linking) {
    repositoryPath = FileManager.me.createFileObjWithUri(url);
    repositoryPathUri = url;
    fg_allow_linking = allow_linking;
  }

  public DirRepository(File file, boolean allow_linking) {
    repositoryPath = file;
    // The URI is taken from the file, so both views of the root name the same place.
    repositoryPathUri = file.toURI();
    fg_allow_linking = allow_linking;
  }

  /**
   * Set by getResourceUrl and getResourceUrls once they accept a path, and never cleared again.
   */
  boolean fg_repository_used = false;
  public boolean isUsed() {
    return fg_repository_used;
  }

  public boolean isAllow_linking() {
    return fg_allow_linking;
  }

  public URI getRepositoryUri() {
    return repositoryPathUri;
  }

  public boolean isRemote() {
    return false;
  }

  public boolean isExisting() {
    return repositoryPath.exists();
  }

  public IResourceEntry getResourceEntry(String path_name) {
    IResourceEntry ret_resourceEntry = null;
    URL resourceUrl = getResourceUrl(path_name);
    if (resourceUrl != null) {
      try {
        URLConnection urlConnection = resourceUrl.openConnection();
        // URLConnection reports 0 when the time is unknown; such a resource gets no entry and the
        // method returns null, just as it does for a missing or rejected path.
        long last_modified_time = urlConnection.getLastModified();
        // getLastModified opens the file, so its stream is closed again here.
        try { urlConnection.getInputStream().close(); } catch (IOException ioe_close) { }
        if (last_modified_time != 0) {
          ret_resourceEntry = new DirResourceEntry(this, path_name, resourceUrl, last_modified_time);
        }
      } catch (IOException ioe) {
        // I/O failures are wrapped unchecked, so callers see a RuntimeException rather than an
        // IOException.
        throw new RuntimeException(ioe);
      }
    }
    return ret_resourceEntry;
  }

  public URL getResourceUrl(String path_name) {
    // Drops one leading slash so the name is taken relative to the root, e.g. "/a/b.txt" becomes
    // "a/b.txt".
    if (GenUtils.strStartsWith(path_name, "/")) {
      path_name = path_name.substring(1);
    }
    URL ret_url = null;
    File resourceFile = FileManager.me.createFileObj(repositoryPath, path_name);
    try {
      // Canonicalizing resolves ".", ".." and symbolic links before the containment check; an I/O
      // error here makes the lookup return null.
      resourceFile = resourceFile.getCanonicalFile();
    } catch (IOException ioe) {
      resourceFile = null;
    }
    // リンク許可がなければリポジトリー配下のファイルに限る
    if ((resourceFile != null) && (resourceFile.exists())) {
      if (fg_allow_linking || isInsideRepository(resourceFile)) {
        try {
          if (! fg_repository_used) {
            fg_repository_used = true;
          }
          ret_url = resourceFile.toURL();
        } catch (MalformedURLException mue) {
          throw new RuntimeException(mue);
        }
      }
    }
    return ret_url;
  }

  private boolean isInsideRepository(File file) {
    // Path.startsWith compares whole name elements, so a root /data/app does not contain
    // /data/app2/x.
    return file.toPath().startsWith(repositoryPath.toPath());
  }

  public URL[] getResourceUrls(String path_name_prefix) {
    if (GenUtils.strStartsWith(path_name_prefix, "/")) {
      path_name_prefix = path_name_prefix.substring(1);
    }
    // Example: "/lib" becomes "lib/", which is resolved as the directory to list.
    if ( ! GenUtils.strEndsWith(path_name_prefix, "/")) {
      path_name_prefix = path_name_prefix + "/";
    }
    File resourceFile = FileManager.me.createFileObj(repositoryPath, path_name_prefix);
    try {
      resourceFile = resourceFile.getCanonicalFile();
    } catch (IOException ioe) {
      resourceFile = null;
    }
    // Stays null when the directory is missing or rejected, so callers must tell null apart from
    // an empty array, which means an empty directory.
    URL[] ret_url_arr = null;
    if ((resourceFile != null) && (resourceFile.exists())) {
      if (fg_allow_linking ||
          isInsideRepository(resourceFile)) {
        if (! fg_repository_used) {
          fg_repository_used = true;
        }
        File[] resource_list = null;
        resource_list = resourceFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and that null
        // is passed on.
        if (resource_list == null) {
          return null;
        }
        int resource_count = resource_list.length;
        ret_url_arr = new URL[resource_count];
        for (int i=0; i < resource_count; i++) {
          try {
            ret_url_arr[i] = resource_list[i].toURL();
          } catch (MalformedURLException mue) {
            throw new RuntimeException(mue);
          }
        }
      }
    }
    return ret_url_arr;
  }

  public String[] getResourcePaths(String path_name_prefix) {
    if (GenUtils.strStartsWith(path_name_prefix, "/")) {
      path_name_prefix = path_name_prefix.substring(1);
    }
    if ( ! GenUtils.strEndsWith(path_name_prefix, "/")) {
      path_name_prefix = path_name_prefix + "/";
    }
    File resourceFile = FileManager.me.createFileObj(repositoryPath, path_name_prefix);
    try {
      resourceFile = resourceFile.getCanonicalFile();
    } catch (IOException ioe) {
      resourceFile = null;
    }
    String[] ret_list = null;
    if ((resourceFile != null) && (resourceFile.exists())) {
      if (fg_allow_linking ||
          isInsideRepository(resourceFile)) {
        ret_list = resourceFile.list();
        if (ret_list == null) {
          return null;
        }
        int name_count = ret_list.length;
        for (int i=0; i < name_count; i++) {
          // Example: prefix "/lib" yields names such as "lib/a.jar", without a leading slash.
          ret_list[i] = path_name_prefix + ret_list[i];
        }
      }
    }
    return ret_list;
  }

  public InputStream getResourceAsStream(String path_name) {
    InputStream ret_inputStream = null;
    URL resourceUrl = getResourceUrl(path_name);
    if (resourceUrl != null) {
      try {
        // The caller receives an open stream and is responsible for closing it.
        ret_inputStream = resourceUrl.openConnection().getInputStream();
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
    return ret_inputStream;
  }

  public byte[] getResourceAsBytes(String path_name) {
    byte[] ret_buff = null;
    URL resourceUrl = getResourceUrl(path_name);
    if (resourceUrl != null) {
      try {
        URLConnection urlConnection = resourceUrl.openConnection();
        int resource_size = urlConnection.getContentLength();
        // The declared length sizes the buffer exactly; a length of 0 leaves the result null
        // rather than an empty array.
        if (resource_size != 0) {
           InputStream inputStream = urlConnection.getInputStream();
          try {
            ret_buff = readBytesFromInputStream(inputStream, resource_size);
          } finally {
            // The finally block closes the stream even when the read fails.
            inputStream.close();
          }
        }
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
    return ret_buff;
  }

  public byte[] readBytesFromInputStream(InputStream inputStream, int length) throws IOException {
    byte[] ret_buff = new byte[length];
    int bytes_read_curr;
    int bytes_read = 0;
    // Loops because read may return fewer bytes than asked; e.g. length 10 read as 6 then 4 ends
    // after two calls, while a stream that ends early raises IOException instead of giving a short
    // buffer.
    while (bytes_read < length) {
      bytes_read_curr = inputStream.read(ret_buff, bytes_read, length - bytes_read);
      if (bytes_read_curr == -1) {
        throw new IOException("Unexpected end of stream");
      }
      bytes_read += bytes_read_curr;
    }
    return ret_buff;
  }

  public boolean isResourceModifiedSinceTime(String path_name, long since_modified_time) {
    boolean ret_bool = false;
    URL resourceUrl = getResourceUrl(path_name);
    if (resourceUrl != null) {
      try {
        URLConnection urlConnection = resourceUrl.openConnection();
        long last_modified_time = urlConnection.getLastModified();
        // getLastModified opens the file, so its stream is closed again here.
        try { urlConnection.getInputStream().close(); } catch (IOException ioe_close) { }
        // True when the file is newer than the given time, or when its time now reads 0 though a
        // nonzero time was recorded; e.g. since 1000 and file 2000 gives true, since 0 and file 0
        // gives false, and a missing or rejected resource gives false.
        if ((since_modified_time < last_modified_time) ||
            ((last_modified_time == 0) && (since_modified_time != 0))) {
          ret_bool = true;
        }
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
    return ret_bool;
  }

  public void destroy() {
    // nop
  }
}
