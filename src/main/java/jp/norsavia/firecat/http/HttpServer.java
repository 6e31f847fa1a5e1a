/*
 * Extends NetServer with a setter taking the allowed proxies as one string.
 */
package jp.norsavia.firecat.http;

import jp.norsavia.firecat.connector.NetServer;

public interface HttpServer extends NetServer
{
  void setAllowed_proxies(String allowed_proxies);
}
