/*
 * Filter that writes one access-log line per request after the rest of the chain has handled it.
 * initConfig must run first: it sets the output directory, the file naming, the flush policy and
 * the format string, which defaults to NCSA Combined. writeAccessLog expands the %-directives of
 * that format from request and response data. writeToFile then appends the line, under a
 * class-wide lock, to a FileWriter that getFileWriter reopens when the day of month changes.
 * destroy flushes and closes the current writer.
 */
package jp.norsavia.firecat.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;

 /**
  * NCSA Common Log / NCSA Combined Log
  */
public class AccessLogFilter implements IFilter {
	private String log_format = "";
	private static final String COMMON_LOG_FORMAT = "%h %l %u %t \"%r\" %>s %b";
	/**
	 * Directive strings understood by writeAccessLog; the Combined form adds the Referer and
	 * User-Agent request headers through the %{...}i directive.
	 */
	private static final String COMBINED_LOG_FORMAT = "%h %l %u %t \"%r\" %>s %b \"%{Referer}i\" \"%{User-Agent}i\"";
	/**
	 * Both formats are shared across instances and SimpleDateFormat is not thread-safe; filename
	 * formatting is serialized by writeToFile's lock and %t formatting by a lock on log_dateFormat.
	 */
	private static final DateFormat log_dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.US);
	private static final DateFormat filename_dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Day of month on which the current file was opened. It is set only when timestamps are on,
	 * and getFileWriter compares it with today to decide whether to roll over.
	 */
	public int curr_fileWriter_day_of_the_month = 0;
	
	/**
	 * Writer reused across requests until the day changes or destroy runs; it is opened lazily on
	 * the first write.
	 */
	private FileWriter curr_fileWriter = null;
        
	private String file_directory = "";
	private String filename = "access_log";
	private String filename_prefix = "";
	private String filename_suffix = ".log";
	private boolean fg_add_timestamp = true;
	private  boolean fg_do_flush = false;
	
	/**
	 * Read from the context only when no file_directory is configured, to build the default log
	 * directory.
	 */
	private String hostname_in_package_name_format = "";
	
	/**
	 * Each attribute overrides its default only when isSpecified accepts it, so an empty value or
	 * the text "null" keeps the default.
	 */
	public void initConfig(IFilterConfig iFilterConfig) {
		IWeppliContext iWeppliContext = (IWeppliContext)iFilterConfig.getContext();
		
		String temp_attr = null;
		temp_attr = iFilterConfig.getInitAttr("filename");
		if (isSpecified(temp_attr)) {
			filename = temp_attr;
		}
		temp_attr = iFilterConfig.getInitAttr("filename_prefix");
		if (isSpecified(temp_attr)) {
			filename_prefix = temp_attr;
		}
		temp_attr = iFilterConfig.getInitAttr("filename_suffix");
		if (isSpecified(temp_attr)) {
			filename_suffix = temp_attr;
		}
		temp_attr = iFilterConfig.getInitAttr("file_directory");
		if (isSpecified(temp_attr)) {
			file_directory = temp_attr;
			// A trailing slash is needed because createFileWriter joins the directory and the file
			// name by plain concatenation.
			if (!file_directory.endsWith("/")) {
				file_directory += "/";
			}
		} else {
			hostname_in_package_name_format = iWeppliContext.getInitAttr("hostname_in_package_name_format");
			// configure log output directory;
			String log_dir_path = FileManager.me.getAppHomePathStr();
			if (!log_dir_path.endsWith("/")) {
				log_dir_path += "/";
			}
			// The default directory is the application home plus "logs/webhost/" plus the
			// lower-cased hostname; for example, home "/opt/app" and host "Web1" give
			// "/opt/app/logs/webhost/web1/".
			file_directory = log_dir_path + "logs/webhost/" +
				hostname_in_package_name_format.toLowerCase();
			if (!file_directory.endsWith("/")) {
				file_directory += "/";
			}
			File file_directoryPath = FileManager.me.createFileObjWithRawPathUsingUri(file_directory);
			if (!file_directoryPath.exists()) {
			}
			// Created here so that opening the first FileWriter does not fail on a missing
			// directory; mkdirs changes nothing if the directory already exists.
			file_directoryPath.mkdirs();
		}
		
		temp_attr = iFilterConfig.getInitAttr("add_timestamp");
                if (isSpecified(temp_attr)) {
                    // Any specified value other than exactly "true" turns timestamps off.
                    if (temp_attr.equals("true")) {
                        fg_add_timestamp = true;
                    } else {
                        fg_add_timestamp = false;
                    }
                }
                
                // A custom_log_format overrides log_format_type, and only the value "common"
                // switches away from the Combined default.
                log_format = COMBINED_LOG_FORMAT;
                temp_attr = iFilterConfig.getInitAttr("log_format_type");
                if (isSpecified(temp_attr)) {
                    if (temp_attr.equals("common")) {
                        log_format = COMMON_LOG_FORMAT;
                    }
                }
                temp_attr = iFilterConfig.getInitAttr("custom_log_format");
                if (isSpecified(temp_attr)) {
                    log_format = temp_attr;
                }
                temp_attr = iFilterConfig.getInitAttr("do_flush");
                if (isSpecified(temp_attr)) {
                    if (temp_attr.equals("true")) {
                        fg_do_flush = true;
                    } else {
                        fg_do_flush = false;
                    }
                }
        }
        
        
        
        public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse, IFilterChain iFilterChain) {
            // The chain runs before logging so that the status code and content length are final.
            // An IOException from logging is only reported at debug level and is not propagated.
            iFilterChain.handleFilter(iHttpWebletRequest, iHttpWebletResponse);
            try {
                writeAccessLog(iHttpWebletRequest, iHttpWebletResponse);
            } catch (IOException ioe) {
                AppLogger.out.printDebug(ioe);
            }
     }

    /**
     * Scans the format once, copying literal characters and replacing each %-directive with
     * request or response data.
     */
    protected void writeAccessLog(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) throws IOException {
        int log_format_length = log_format.length();
        char temp_char = (char)0;
        String body_str = "";
        String temp_str = null;
        for (int i = 0; i < log_format_length; i++) {
            temp_char = log_format.charAt(i);
            // A '%' that is the last character is copied as plain text. For an unknown directive
            // only the character after '%' is kept, so "%%" yields "%".
            if (temp_char == '%' && i < log_format_length - 1) {
                temp_char = log_format.charAt(++i);
                switch (temp_char) {
                    // "%>s" gives the status code. "%>x" yields ">x" and a trailing "%>" yields
                    // ">", in both cases dropping the '%'.
                    case '>':
                        ++i;
                        if (i < log_format_length) {
                            temp_char = log_format.charAt(i);
                            if (temp_char == 's') {
                                body_str += iHttpWebletResponse.getStatusCode();
                                break;
                            } else {
                                body_str += ">" + temp_char;
                                break;
                            }
                        } else {
                            body_str += '>';
                            break;
                        }
                    case 'r':
                        // Builds the request line from the method, the path, "?query" when a query
                        // is present, then the protocol, e.g. "GET /a?b=1 HTTP/1.1".
                        body_str += iHttpWebletRequest.getReqMethod() + " " + iHttpWebletRequest.getRequestUriPath();
                        temp_str = iHttpWebletRequest.getQueryString();
                        if (isSpecified(temp_str)) {
                            body_str += "?" + temp_str;
                        }
                        body_str += " " + iHttpWebletRequest.getServerProtocol().trim();
                        break;
                    case 's':
                        body_str += iHttpWebletResponse.getStatusCode();
                        break;
                    case 'b':
                        body_str += iHttpWebletResponse.getContentLength();
                        break;
                    // A missing remote address here, or a missing remote user under 'u', is logged
                    // as '-'.
                    case 'h':
                        temp_str = iHttpWebletRequest.getRemoteAddr();
                        if (isSpecified(temp_str)) {
                            body_str += temp_str;
                        } else {
                            body_str += '-';
                        }
                        break;
					case 'u':
                        temp_str = iHttpWebletRequest.getRemoteUser();
                        if (isSpecified(temp_str)) {
                            body_str += temp_str;
                        } else {
                            body_str += '-';
                        }
                        break;
					case 'l':
						// The remote identity is never looked up, so this field is always '-'.
						body_str += '-';
                        break;
                    case 't':
                        // e.g. [17/Nov/2007:18:03:39 +0900]
                        Calendar curr_cal = Calendar.getInstance();
                        int temp_int = 0;
                        synchronized (log_dateFormat) {
                            body_str += "[" + log_dateFormat.format(curr_cal.getTime()) + " ";
                        }
                        // Offset in minutes, including daylight saving. For example, +9 hours is
                        // 32400000 ms, or 540 minutes, printed "+0900"; -5 hours is -300 minutes,
                        // printed "-0500".
                        int timezone_in_mins = (curr_cal.get(Calendar.ZONE_OFFSET) + curr_cal.get(Calendar.DST_OFFSET)) / 60000;
                        if (timezone_in_mins < 0) {
                            timezone_in_mins *= -1;
                            body_str += "-";
                        } else {
                            body_str += "+";
                        }
                        //div -> hour;
                        temp_int = timezone_in_mins / 60;
                        // Hours and minutes are each zero-padded to two digits, so 330 minutes
                        // prints "0530".
                        if (temp_int < 10) {
                            body_str += "0" + temp_int;
                        } else {
                            body_str += temp_int;
                        }
                        //mod -> minute;
                        temp_int = timezone_in_mins % 60;
                        if (temp_int < 10) {
                            body_str += "0" + temp_int;
                        } else {
                            body_str += temp_int;
                        }
                        body_str += "]";
                        break;
                    case '{':
                        // For "%{Referer}i", i points at '{'. The header name is the text between
                        // the braces, and the letter after '}' selects its source.
                        int closing_bracket_offset = log_format.indexOf('}', i + 1);
                        if (closing_bracket_offset != -1 && closing_bracket_offset != log_format_length - 1) {
                            int expression_type_char = (int)log_format.charAt(closing_bracket_offset + 1);
                            boolean fg_expression_replaced = false;
                            // Only 'i', a request header, is supported. Otherwise, or when '}' is
                            // missing or is the last character, just '{' is output and the rest is
                            // copied as literal text.
                            switch (expression_type_char) {
                            case (int)'i':
                                {
                                    String expression_name = log_format.substring(i + 1, closing_bracket_offset);
                                    String expression = iHttpWebletRequest.getHeader(expression_name);
                                    // An absent header adds nothing to the line, not '-'.
                                    if (isSpecified(expression)) {
		                                body_str += expression;
                                    }
                                    fg_expression_replaced = true;
                                }
                                break;
                            }
                            if (!fg_expression_replaced) {
                                body_str += temp_char;
                            } else {
                                // Jumps to the type letter; the loop's i++ then moves on to the
                                // next character.
                                i = closing_bracket_offset + 1;
                            }
                            break;
                        } else {
                            body_str += temp_char;
                            break;
                        }
                    default:
                        // Unknown directive; output the character as is;
                        body_str += temp_char;
                        break;
                }
            } else {
                body_str += temp_char;
            }
        }
        // Each entry ends with a newline and is written in a single call.
        body_str += '\n';
        writeToFile(body_str);
    }

    private void writeToFile(String content) throws IOException {
        // Locking on the class serializes all instances, which share the static filename
        // formatter, and keeps the rollover check and the write together.
        synchronized (AccessLogFilter.class) {
        	FileWriter temp_fileWriter = getFileWriter();
        	temp_fileWriter.write(content);
        	if (fg_do_flush) {
        		temp_fileWriter.flush();
        	}
        }
    }

    private FileWriter getFileWriter() throws IOException {
    	FileWriter ret_fileWriter = curr_fileWriter;
    	if (ret_fileWriter == null) {
			ret_fileWriter = createFileWriter();
    	} else {
    		/*
    		* check if day shifted;
    		*/
    		Calendar curr_cal = Calendar.getInstance();
    		// Without timestamps one file is kept forever. The old writer is closed before
    		// being replaced.
    		if (fg_add_timestamp &&
    			curr_fileWriter_day_of_the_month != curr_cal.get(Calendar.DAY_OF_MONTH))
    		{
    			/*
    			* assign a new one for the new day;
    			*/
    			try {
    				// Close errors are ignored so that a failed close does not stop logging.
    				curr_fileWriter.close();
    			} catch (IOException ioe) {
    			}
    			ret_fileWriter = createFileWriter();
    		}
    	}
    	return ret_fileWriter;
    }
    
	private FileWriter createFileWriter() throws IOException {
		// The name is prefix + filename, then "_yyyyMMdd" when timestamps are on, then the suffix;
		// with the defaults this gives "access_log_yyyyMMdd.log".
		String file_path = filename_prefix + filename;
		if (fg_add_timestamp) {
			Calendar curr_cal = Calendar.getInstance();
	        curr_fileWriter_day_of_the_month = curr_cal.get(Calendar.DAY_OF_MONTH);
			file_path += "_" + filename_dateFormat.format(curr_cal.getTime());
		}
		file_path += filename_suffix;
		if (!file_directory.equals("")) {
			file_path = file_directory + file_path;
		}
		File filePath = FileManager.me.createFileObjWithRawPathUsingUri(file_path);
		if (!filePath.isAbsolute()) {
        }
		// Opened in append mode, so a restart or a return to the same name adds to the existing
		// file. A relative path is resolved against the working directory.
		curr_fileWriter = new FileWriter(filePath.getAbsoluteFile(), true);
		return curr_fileWriter;
	}
	
    /**
     * Flushes before closing so that buffered lines reach the file; errors during flush or close
     * are ignored.
     */
    public void destroy() {
        if (curr_fileWriter == null) {
            return;
        }
        try {
            curr_fileWriter.flush();
            curr_fileWriter.close();
        } catch (IOException ioe) {
        }
    }
    
	/**
	 * Treats null, the empty string and the literal text "null" all as not specified.
	 */
	public boolean isSpecified(String value) {
		boolean result = false;
		if (value != null && !value.equals("") && !value.equals("null")) {
			result = true;
		}
		return result;
	}
}
