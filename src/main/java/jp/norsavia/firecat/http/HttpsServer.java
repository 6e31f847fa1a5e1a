/*
 * Adds key store file and password, port and protocol settings, each with a getter and setter, to
 * the HTTP server contract.
 */
package jp.norsavia.firecat.http;

public interface HttpsServer extends HttpServer
{
  public String getKeyStoreFile();

  public void setKeyStoreFilePath(String key_store_file_path);

  public String getKeyStorePass();

  public void setKeyStorePass(String key_store_pass);

  public int getPort();

  public void setPort(int port);

  public String getProtocol();

  public void setProtocol(String protocol);
}
