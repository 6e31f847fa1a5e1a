/*
 * Holds one accepted socket, marked SSL when it is set, with the peer and local addresses read
 * from it and flags for whether it is open and being worked on, so one reusable object can serve
 * client after client. setSocket captures the addresses and marks it valid, markProcessStartTime
 * and resetProcessStartTime bracket a unit of work, close or kill releases the socket, and reuse
 * closes anything still open and clears the fields. The SSL detail fields start null until a
 * caller fills them through the setters.
 */
package jp.norsavia.firecat.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import jp.norsavia.util.IReusableObj;

public class HttpsConnection implements IReusableObj
{
  Socket socket = null;
  /**
   * True only between a setSocket with a non-null socket and the next close, kill or reuse.
   */
  boolean is_valid = false;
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
   * reuse leaves this counter untouched, so it accumulates over every socket the object carries.
   */
  int processed_request_count = 0;

  public void reuse()
  {
    synchronized (this)
    {
      // The reentrant monitor lets close run under the lock already held here.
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
      // A null socket is stored without changing is_valid or the captured addresses.
      this.socket = socket;

      if (this.socket != null)
      {
        is_valid = true;
        try
        {
          // One-second read timeout, Nagle's algorithm off, and up to 100 seconds of linger on
          // close; any failure is ignored and the socket still counts as valid.
          socket.setSoTimeout(1000);
          socket.setTcpNoDelay(true);
          socket.setSoLinger(true, 100);
        }
        catch (Exception e)
        {
        }

        connecting_addr = socket.getInetAddress().getHostAddress();
        connecting_port = socket.getPort();
        // May trigger a reverse DNS lookup while the instance lock is held.
        connecting_host = socket.getInetAddress().getHostName();
        // Gives "hostname/address" or "/address", unlike the bare address in connecting_addr.
        local_addr = socket.getLocalAddress().toString();
        local_port = socket.getLocalPort();

        // Set true for every new socket, while the SSL detail fields are cleared.
        is_ssl = true;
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

  /**
   * Throws once the connection has been closed, killed or reused, instead of returning a stream.
   */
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
          // The socket is closed directly with no shutdown step; an IOException is ignored and the
          // fields below are still cleared.
          socket.close();
        }
        catch (IOException ioe)
        {
        }

        socket = null;
        is_valid = false;
      }
    }
  }

  /**
   * Same as close except that a failure to close is printed to standard error.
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
    // Returns the value after incrementing, so the first call yields 1.
    return ++processed_request_count;
  }
}
