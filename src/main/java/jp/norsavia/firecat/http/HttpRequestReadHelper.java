/*
 * Reads the first chunk of an HTTP request from a socket into a reusable 2048-byte buffer, records
 * where the request line, header block and body begin and end, then gives the buffer to the W3C
 * MIME parser and prints the method, target, version, Accept and Accept-Language values of the
 * resulting message. The offset fields and flags are set only by readRequestFromSocket and cleared
 * only by reuse, so reuse must run between requests or the previous request's offsets remain. The
 * constructor allocates the buffer through init and then clears it through reuse.
 */
package jp.norsavia.firecat.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.regex.Pattern;

import jp.norsavia.util.GenUtils;
import jp.norsavia.util.IReusableObj;

import org.w3c.www.http.HttpAccept;
import org.w3c.www.http.HttpAcceptLanguage;
import org.w3c.www.http.HttpMessageAccess;
import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.MimeParserRequestFactory;
import org.w3c.www.mime.MimeParser;
import org.w3c.www.mime.MimeType;

public class HttpRequestReadHelper implements IReusableObj
{
  /**
   * Return codes of readRequestFromSocket: 0 after a parse that threw nothing, -1 when any
   * exception was caught.
   */
  public static int REQUEST_READ_OK = 0;
  public static int REQUEST_READ_BAD = -1;

  private static int REQ_BUFF_SIZE = 2048;
  private static int MAX_REQ_BUFF_SIZE = 2 * 1024 * 1024;

  /**
   * Allocated once by init; req_buff points at it while a request is read.
   */
  private byte[] req_buff_recyclable = null;
  private byte[] req_buff = null;

  private boolean has_request_line = false;
  private boolean has_request_header = false;
  private boolean has_request_body = false;

  /**
   * Byte offsets into req_buff, -1 until the scan finds that boundary; each end offset is the
   * index of the '\n' that closes the part.
   */
  private int request_line_start_ptr = -1;
  private int request_line_end_ptr = -1;
  private int request_header_start_ptr = -1;
  private int request_header_end_ptr = -1;
  private int request_body_start_ptr = -1;
  private int request_body_end_ptr = -1;

  InputStream currentInputStream = null;


  public HttpRequestReadHelper()
  {
    init();
    reuse();
  }

  public void init()
  {
    req_buff_recyclable = new byte[REQ_BUFF_SIZE];
  }

  public void reuse()
  {
    has_request_line = false;
    has_request_header = false;
    has_request_body = false;

    request_line_start_ptr = -1;
    request_line_end_ptr = -1;
    request_header_start_ptr = -1;
    request_header_end_ptr = -1;
    request_body_start_ptr = -1;
    request_body_end_ptr = -1;

    // Zeroing keeps bytes of an earlier, longer request away from the MIME parser, which reads the
    // whole array rather than only the bytes just received.
    for (int i = 0; i < REQ_BUFF_SIZE; i++)
    {
      req_buff_recyclable[i] = 0;
    }
  }

  public boolean hasRequestLine()
  {
    return has_request_line;
  }

  public boolean hasRequestHeader()
  {
    return has_request_header;
  }

  public boolean hasRequestBody()
  {
    return has_request_body;
  }

  public int getRequest_line_start_ptr()
  {
    return request_line_start_ptr;
  }

  public int getRequest_line_end_ptr()
  {
    return request_line_end_ptr;
  }

  public int getRequest_header_start_ptr()
  {
    return request_header_start_ptr;
  }

  public int getRequest_header_end_ptr()
  {
    return request_header_end_ptr;
  }

  public int getRequest_body_start_ptr()
  {
    return request_body_start_ptr;
  }

  public int getRequest_body_end_ptr()
  {
    return request_body_end_ptr;
  }

  public int readRequestFromSocket(Socket socket) throws IOException
  {
    currentInputStream = socket.getInputStream();
    InputStream serverRequestInputStream = new BufferedInputStream(currentInputStream);
    new PrintStream(socket.getOutputStream());

    req_buff = req_buff_recyclable;

    try
    {
      int in_byte_read_int = 0;

      // Reads on until the blank line after the headers, a full buffer or the end of the stream,
      // so a request split over packets is whole; one longer than 2048 bytes is still cut. A
      // return of -1 skips the scan loop.
      in_byte_read_int = serverRequestInputStream.read(req_buff);
      // ISO-8859-1 maps each byte to one char, so match positions equal byte positions; "\n\r?\n"
      // matches both LF LF and the \n\r\n inside CRLF CRLF.
      while (in_byte_read_int > 0 && in_byte_read_int < req_buff.length
        && !Pattern.compile("\n\r?\n").matcher(new String(req_buff, 0, in_byte_read_int, "ISO-8859-1")).find())
      {
        int n = serverRequestInputStream.read(req_buff, in_byte_read_int, req_buff.length - in_byte_read_int);
        // End of stream after partial data keeps the bytes read so far.
        if (n < 0) break;
        in_byte_read_int += n;
      }
      if (in_byte_read_int == req_buff.length)
      {
      }
      // True while the last significant byte was '\n'; '\r' leaves it unchanged, so \r\n\r\n still
      // counts as two line ends in a row.
      boolean was_EOL = false;

      // Locate the request line, header block and body start within the buffer
      for (int i = 0; i < in_byte_read_int; i++)
      {
        // Example: for "GET / HTTP/1.1\r\nHost: a\r\n\r\nx" the scan sets line start 0, line end
        // 15, header start 16, header end 26 and body start 27.
        if ((req_buff[i] == (byte) '\n') || (req_buff[i] == (byte) '\r'))
        {
          if (req_buff[i] == (byte) '\n')
          {
            // A second '\n' with only '\r' in between is the blank line after the headers,
            // recorded only once a header line has begun.
            if (was_EOL)
            {
              if (has_request_header)
              {
                request_header_end_ptr = i;
              }
            }
            else
            {
              if (has_request_line && (request_line_end_ptr == -1))
              {
                request_line_end_ptr = i;
              }

              was_EOL = true;
            }
          }
        }
        else
        {
          // Zero bytes are skipped as padding and do not reset was_EOL.
          if (req_buff[i] != (byte) 0)
          {
            if (request_line_start_ptr != -1)
            {
              if (request_line_end_ptr != -1)
              {
                if (request_header_start_ptr != -1)
                {
                  if ((request_header_end_ptr != -1) && (request_body_start_ptr == -1))
                  {
                    request_body_start_ptr = i;
                    has_request_body = true;
                  }
                }
                else
                {
                  request_header_start_ptr = i;
                  has_request_header = true;
                }
              }
            }
            else
            {
              request_line_start_ptr = i;
              has_request_line = true;
            }

            was_EOL = false;
          }
        }
      }

      System.out.println("header_start_ptr: " + request_header_start_ptr);
      System.out.println("header_end_ptr: " + request_header_end_ptr);

      // The stream spans the whole array, so the parser also sees the zero bytes after the
      // received data.
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(req_buff);


      MimeParser parser = new MimeParser(byteArrayInputStream, new MimeParserRequestFactory());
      // The cast relies on MimeParserRequestFactory producing request messages; a parse failure
      // lands in the catch below.
      HttpRequestMessage request_message = (HttpRequestMessage) parser.parse();
      System.out.println("Method: " + request_message.getMethod());
      System.out.println("Uri: " + HttpMessageAccess.getTarget(request_message));
      System.out.println("Protocol: " + request_message.getVersion());


      HttpAccept[] accepts = request_message.getAccept();
      for (int i = 0; i < accepts.length; i++)
      {
        System.out.println("accept: " + accepts[i].getMimeType());
      }

      HttpAcceptLanguage[] accept_languages = request_message.getAcceptLanguage();
      for (int i = 0; i < accept_languages.length; i++)
      {
        System.out.println("accept-lang: " + accept_languages[i].getLanguage());
      }

      // A request without Content-Type has no form body to read.
      if ((request_message.getContentType() != null) &&
        (request_message.getContentType().equiv(MimeType.APPLICATION_X_WWW_FORM_URLENCODED) ||
        request_message.getContentType().equiv(MimeType.MULTIPART_FORM_DATA)))
      {
        System.out.println("Read extra body from stream:");
        if (!has_request_body)
        {
          // Appends body bytes after the bytes already read.
          in_byte_read_int += serverRequestInputStream.read(req_buff, in_byte_read_int, req_buff.length - in_byte_read_int);
        }
      }

      // Decodes the whole buffer, trailing zeros included, with the platform default charset.
      System.out.println(GenUtils.replaceStr(new String(req_buff), "\r\n", "<eol />\n"));

      if (request_message.getContentLength() == 0)
      {
      }

    }
    catch (Exception e)
    {
      // A failure from reading through to parsing is printed and reported as REQUEST_READ_BAD, not
      // thrown; the IOException in the signature can only come from the stream getters before the
      // try.
      e.printStackTrace();
      return REQUEST_READ_BAD;
    }

    return REQUEST_READ_OK;
  }
}
