/*
 * Holds one accepted socket together with the peer and local addresses read from it, plus flags
 * showing whether it is open and whether work on it is under way, so one reusable object can serve
 * client after client. setSocket fills the state and marks it valid, markProcessStartTime and
 * resetProcessStartTime bracket a unit of work, close or kill releases the socket, and reuse
 * closes anything still open and clears the fields for the next socket. State changes lock on the
 * instance, except the SSL setters and the request counter.
 */
package jp.norsavia.firecat.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.norsavia.util.IReusableObj;

public class HttpConnection implements IReusableObj
{
  /**
   * The stream getters, close and kill check is_valid before touching this; it is null again after
   * close, kill or reuse.
   */
  Socket socket = null;
  boolean is_valid = false;
  /**
   * Milliseconds since the epoch when processing began, or 0 while idle.
   */
  long process_start_time = 0;
  boolean is_being_processed = false;
  String connecting_addr = null;
  int connecting_port = 0;
  String connecting_host = null;
  String local_addr = null;
  int local_port = 0;
  boolean is_ssl = false;
  String ssl_cert = null;
  String ssl_cipher = null;
  String ssl_session = null;
  String ssl_key_size = null;
  /**
   * reuse does not clear this, so the count keeps growing across every socket the same object
   * carries.
   */
  int processed_request_count = 0;

  public void reuse()
  {
    synchronized (this)
    {
      // close takes the same monitor again, which works because Java intrinsic locks are
      // reentrant.
      if (is_valid)
      {
        close();
      }

      socket = null;
      is_valid = false;
      process_start_time = 0;
      is_being_processed = false;
      connecting_addr = null;
      connecting_port = 0;
      connecting_host = null;
      local_addr = null;
      local_port = 0;
      is_ssl = false;
      ssl_cert = null;
      ssl_cipher = null;
      ssl_session = null;
      ssl_key_size = null;
    }
  }

  public Socket getSocket()
  {
    return socket;
  }

  public void setSocket(Socket socket)
  {
    synchronized (this)
    {
      // Passing null stores it but leaves is_valid and every captured field as they were.
      this.socket = socket;

      if (this.socket != null)
      {
        is_valid = true;
        try
        {
          // Reads block for at most one second before SocketTimeoutException, Nagle's algorithm is
          // off, and close may wait up to 100 seconds for unsent data; a failure here is ignored
          // and the socket is still treated as valid.
          socket.setSoTimeout(1000);
          socket.setTcpNoDelay(true);
          socket.setSoLinger(true, 100);
        }
        catch (Exception e)
        {
        }

        connecting_addr = socket.getInetAddress().getHostAddress();
        connecting_port = socket.getPort();
        // getHostName may do a reverse DNS lookup, so this line can block while the instance lock
        // is held.
        connecting_host = socket.getInetAddress().getHostName();
        // InetAddress.toString gives "hostname/address" or "/address", not the bare address stored
        // in connecting_addr.
        local_addr = socket.getLocalAddress().toString();
        local_port = socket.getLocalPort();

        // Every new socket starts as non-SSL with empty SSL details; callers set them afterwards
        // through the setters.
        is_ssl = false;
        ssl_cert = null;
        ssl_cipher = null;
        ssl_session = null;
        ssl_key_size = null;
      }
    }
  }

  public boolean getIs_ssl()
  {
    return is_ssl;
  }

  public void setIs_ssl(boolean new_is_ssl)
  {
    is_ssl = new_is_ssl;
  }

  public String getSsl_cert()
  {
    return ssl_cert;
  }

  public void setSsl_cert(String new_ssl_cert)
  {
    ssl_cert = new_ssl_cert;
  }

  public String getSsl_cipher()
  {
    return ssl_cipher;
  }

  public void setSsl_cipher(String new_ssl_cipher)
  {
    ssl_cipher = new_ssl_cipher;
  }

  public String getSsl_session()
  {
    return ssl_session;
  }

  public void setSsl_session(String new_ssl_session)
  {
    ssl_session = new_ssl_session;
  }

  public String getSsl_key_size()
  {
    return ssl_key_size;
  }

  public void setSsl_key_size(String new_ssl_key_size)
  {
    ssl_key_size = new_ssl_key_size;
  }

  public boolean getIs_valid()
  {
    return is_valid;
  }

  public boolean getIs_being_processed()
  {
    return is_being_processed;
  }

  public long getProcess_start_time()
  {
    return process_start_time;
  }

  public InputStream getInputStream() throws IOException
  {
    synchronized (this)
    {
      if (!is_valid)
      {
        throw new IOException("Invalid HttpConnecion");
      }
      else
      {
        return socket.getInputStream();
      }
    }
  }

  public OutputStream getOutputStream() throws IOException
  {
    synchronized (this)
    {
      if (!is_valid)
      {
        throw new IOException("Invalid HttpConnecion");
      }
      else
      {
        return socket.getOutputStream();
      }
    }
  }

  public void markProcessStartTime()
  {
    synchronized (this)
    {
      if (is_valid)
      {
        process_start_time = System.currentTimeMillis();
        is_being_processed = true;
      }
    }
  }

  public void resetProcessStartTime()
  {
    synchronized (this)
    {
      if (is_valid)
      {
        process_start_time = 0;
        is_being_processed = false;
      }
    }
  }

  public void close()
  {
    synchronized (this)
    {
      if (is_valid)
      {
        try
        {
          // Both directions are shut down before the socket is closed only when the connection is
          // not marked SSL.
          if (!is_ssl)
          {
            socket.shutdownInput();
            socket.shutdownOutput();
          }

          socket.close();
        }
        catch (IOException ioe)
        {
        }

        // The reference is dropped and the connection marked invalid even when closing threw.
        socket = null;
        is_valid = false;
      }
    }
  }

  /**
   * Closes the socket at once without the shutdown step of close, and prints any IOException to
   * standard error instead of ignoring it.
   */
  public void kill()
  {
    synchronized (this)
    {
      if (is_valid)
      {
        try
        {
          socket.close();
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }

        socket = null;
        is_valid = false;
      }
    }
  }

  public String getConnecting_addr()
  {
    return connecting_addr;
  }

  public int getConnecting_port()
  {
    return connecting_port;
  }

  public String getConnecting_host()
  {
    return connecting_host;
  }

  public String getLocal_addr()
  {
    return local_addr;
  }

  public int getLocal_port()
  {
    return local_port;
  }

  public int getProcessed_request_count()
  {
    return processed_request_count;
  }

  public int incrementProcessed_request_count()
  {
    // Returns the count after incrementing, so the first call yields 1.
    return ++processed_request_count;
  }
}
