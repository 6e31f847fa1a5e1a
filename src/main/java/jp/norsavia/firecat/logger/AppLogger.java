/*
 * Provides one shared logger, reached through the static field out, that writes text and stack
 * traces to standard error by level and also hands lines to a FilePersistor. changeVerbosity_level
 * fills a five-slot stream array. Each level at or below the current one points at System.err, and
 * the rest are null. Every print, println, isXxxMode and emitArrVerb method looks up its level's
 * slot and does nothing when that slot is null. The getPrintStream methods return a dummy stream
 * for null slots, and the persist methods write to the file whatever the level is.
 */
package jp.norsavia.firecat.logger;

import java.io.PrintStream;

import jp.norsavia.io.DummyPrintStream;
import jp.norsavia.util.FilePersistor;

/**
 * アプリケーション全体で共有するトレースログ出力オブジェクト。
 * 表示レベルに応じて標準エラー出力へ出力し、ファイルへの永続化も行う。
 */
public class AppLogger {

	/**
	 * Single instance created when the class loads. The constructor is private, so every caller
	 * shares this object and its level and file settings.
	 */
	public static AppLogger	out = new AppLogger();
	/**
	 * Assigned once in the constructor. Later file settings go through its configure method rather
	 * than a new object.
	 */
	private FilePersistor filePersistor = null;

	/**トレースメッセージ出力モード値*/
	public final static int NONE = -1;
	/**
	 * ERROR through VERBOSE are also indexes into printStreamArr, so enabling a level enables
	 * every smaller value. NONE (-1) is the lower bound accepted by changeVerbosity_level and is
	 * never used as an index.
	 */
	public final static int ERROR = 0;
	public final static int WARN = 1;
	public final static int INFO = 2;
	public final static int DEBUG = 3;
	public final static int VERBOSE = 4;
	/**
	 * Only written by changeVerbosity_level. The print methods consult printStreamArr, not this
	 * field.
	 */
	private int	verbosity_level = INFO;

	/**
	 * One slot per level from ERROR (0) to VERBOSE (4). A slot holds System.err when its level is
	 * enabled and null otherwise. All slots start null until changeVerbosity_level runs.
	 */
	private PrintStream[] printStreamArr = new PrintStream[5];
	/**
	 * Returned by the getPrintStream methods in place of a null slot, so they never hand out null.
	 */
	private PrintStream dummyPrintStream = null;
	/**
	 *トレースログ出力を行うが、デバックレベルはINFO
	 *
	 */
	private AppLogger() {
		synchronized (this) {
			// Needed even though verbosity_level already starts at INFO. The stream array is only
			// filled by this call, so without it every slot would stay null and nothing would
			// print.
			changeVerbosity_level(INFO);

			// Default file target: name persistant_event_log, empty prefix, suffix .log, directory
			// logs/, timestamps on. configureFilePersistor can change these later.
			String filename			= "persistant_event_log";
			String filename_prefix		= "";
			String filename_suffix		= ".log";
			String file_directory		= "logs/";
			boolean add_timestamp_bool	= true;
			filePersistor = new FilePersistor(
				filename,
				filename_prefix,
				filename_suffix,
				file_directory,
				add_timestamp_bool
			);
			dummyPrintStream = new DummyPrintStream();
		}
	}


	/**
	 * Returns FilePersistor.hasChanges for the given settings, evaluated under this object's lock
	 * so it does not interleave with configureFilePersistor.
	 */
	public boolean hasChangesForFilePersistor(String filename, String filename_prefix, String filename_suffix, String file_directory, boolean add_timestamp_bool) {
		boolean ret_bool = false;
		synchronized (this) {
			ret_bool = filePersistor.hasChanges(
				filename,
				filename_prefix,
				filename_suffix,
				file_directory,
				add_timestamp_bool
			);
		}
		return ret_bool;
	}

	/**
	 * Passes new file settings to the existing persistor under the same lock that
	 * hasChangesForFilePersistor uses.
	 */
	public void configureFilePersistor(
		String filename,
		String filename_prefix,
		String filename_suffix,
		String file_directory,
		boolean add_timestamp_bool
	) {
		synchronized (this) {
			filePersistor.configure(
				filename,
				filename_prefix,
				filename_suffix,
				file_directory,
				add_timestamp_bool
			);
		}
	}

	/**
	 * Matches the name case-insensitively, so "Debug" and "DEBUG" both select DEBUG. An
	 * unrecognized name returns without changing anything. The string must not be null, since
	 * equalsIgnoreCase is called on it. The nested call re-enters the monitor already held, which
	 * Java allows.
	 */
	public void changeVerbosity_level(String p_verbosity_level_str) {
		synchronized (this) {
			if(p_verbosity_level_str.equalsIgnoreCase("error")) {
				changeVerbosity_level(ERROR);
			} else if(p_verbosity_level_str.equalsIgnoreCase("warn")) {
				changeVerbosity_level(WARN);
			} else if(p_verbosity_level_str.equalsIgnoreCase("info")) {
				changeVerbosity_level(INFO);
			} else if(p_verbosity_level_str.equalsIgnoreCase("debug")) {
				changeVerbosity_level(DEBUG);
			} else if(p_verbosity_level_str.equalsIgnoreCase("verbose")) {
				changeVerbosity_level(VERBOSE);
			} else if(p_verbosity_level_str.equalsIgnoreCase("none")) {
				changeVerbosity_level(NONE);
			} else {
				//失敗
				return;
			}
		}
	}

	public void changeVerbosity_level(int p_verbosity_level) {
		synchronized (this) {
			// Values outside -1..4 are ignored, leaving the previous level and slots as they were.
			if(p_verbosity_level < NONE || p_verbosity_level > VERBOSE)  {
				return;
			}
			this.verbosity_level = p_verbosity_level;

			// Example: level DEBUG (3) sets slots 0 to 3 to System.err and slot 4 to null. With
			// NONE (-1) the test i <= -1 is false for every i, so all slots become null.
			for(int i=0; i<printStreamArr.length;i++) {
				if(i <= verbosity_level) {
					printStreamArr[i] = System.err;
				} else {
					printStreamArr[i] = null;
				}
			}
		}
	}

	/**
	 * Each isXxxMode reports whether its level's slot is set, which holds exactly when the current
	 * level is at least that level. For example, at INFO isWarnMode is true and isDebugMode is
	 * false.
	 */
	public boolean isErrMode() {
		PrintStream cur_out = printStreamArr[ERROR];
		if(cur_out != null) {
			return true;
		}
		return false;
	}

	public boolean isWarnMode() {
		PrintStream cur_out = printStreamArr[WARN];
		if(cur_out != null) {
			return true;
		}
		return false;
	}

	public boolean isInfoMode() {
		PrintStream cur_out = printStreamArr[INFO];
		if(cur_out != null) {
			return true;
		}
		return false;
	}

	public boolean isDebugMode() {
		PrintStream cur_out = printStreamArr[DEBUG];
		if(cur_out != null) {
			return true;
		}
		return false;
	}

	public boolean isVerbMode() {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			return true;
		}
		return false;
	}

	/**
	 * The print and println variants write to their level's slot and drop the text when that level
	 * is disabled. The print variants add no line separator.
	 */
	public void printErr(String str) {
		PrintStream cur_out = printStreamArr[ERROR];
		if(cur_out != null) {
			cur_out.print(str);
		}
	}

	public void printWarn(String str) {
		PrintStream cur_out = printStreamArr[WARN];
		if(cur_out != null) {
			cur_out.print(str);
		}
	}

	public void printInfo(String str) {
		PrintStream cur_out = printStreamArr[INFO];
		if(cur_out != null) {
			cur_out.print(str);
		}
	}

	public void printDebug(String str) {
		PrintStream cur_out = printStreamArr[DEBUG];
		if(cur_out != null) {
			cur_out.print(str);
		}
	}

	public void printVerb(String str) {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			cur_out.print(str);
		}
	}

	public void printlnErr(String str) {
		PrintStream cur_out = printStreamArr[ERROR];
		if(cur_out != null) {
			cur_out.println(str);
		}
	}

	public void printlnWarn(String str) {
		PrintStream cur_out = printStreamArr[WARN];
		if(cur_out != null) {
			cur_out.println(str);
		}
	}

	public void printlnInfo(String str) {
		PrintStream cur_out = printStreamArr[INFO];
		if(cur_out != null) {
			cur_out.println(str);
		}
	}

	public void printlnDebug(String str) {
		PrintStream cur_out = printStreamArr[DEBUG];
		if(cur_out != null) {
			cur_out.println(str);
		}
	}

	public void printlnVerb(String str) {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			cur_out.println(str);
		}
	}

	/**
	 * The no-argument println variants emit only a line separator, again only when the level is
	 * enabled.
	 */
	public void printlnErr() {
		PrintStream cur_out = printStreamArr[ERROR];
		if(cur_out != null) {
			cur_out.println();
		}
	}

	public void printlnWarn() {
		PrintStream cur_out = printStreamArr[WARN];
		if(cur_out != null) {
			cur_out.println();
		}
	}

	public void printlnInfo() {
		PrintStream cur_out = printStreamArr[INFO];
		if(cur_out != null) {
			cur_out.println();
		}
	}

	public void printlnDebug() {
		PrintStream cur_out = printStreamArr[DEBUG];
		if(cur_out != null) {
			cur_out.println();
		}
	}

	public void printlnVerb() {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			cur_out.println();
		}
	}

	/**
	 * 原因例外がある場合は、原因例外のスタックトレースを出力する。
	 * @param throwable
	 */
	public void printErr(Throwable throwable) {
		PrintStream cur_out = printStreamArr[ERROR];
		if(cur_out != null) {
			Throwable print_throwable = throwable;
			// Only one level is unwrapped, and printStackTrace still shows any deeper causes of
			// the cause as Caused by sections. A throwable with no cause prints its own trace.
			Throwable cause = throwable.getCause();
			if(cause != null) {
				print_throwable = cause;
			}
			print_throwable.printStackTrace(cur_out);
		}
	}

	/**
	 * Applies the same cause-first stack trace rule as printErr(Throwable) at WARN. The INFO,
	 * DEBUG and VERBOSE variants below follow it too.
	 */
	public void printWarn(Throwable throwable) {
		PrintStream cur_out = printStreamArr[WARN];
		if(cur_out != null) {
			Throwable print_throwable = throwable;
			Throwable cause = throwable.getCause();
			if(cause != null) {
				print_throwable = cause;
			}
			print_throwable.printStackTrace(cur_out);
		}
	}

	public void printInfo(Throwable throwable) {
		PrintStream cur_out = printStreamArr[INFO];
		if(cur_out != null) {
			Throwable print_throwable = throwable;
			Throwable cause = throwable.getCause();
			if(cause != null) {
				print_throwable = cause;
			}
			print_throwable.printStackTrace(cur_out);
		}
	}

	public void printDebug(Throwable throwable) {
		PrintStream cur_out = printStreamArr[DEBUG];
		if(cur_out != null) {
			Throwable print_throwable = throwable;
			Throwable cause = throwable.getCause();
			if(cause != null) {
				print_throwable = cause;
			}
			print_throwable.printStackTrace(cur_out);
		}
	}

	public void printVerb(Throwable throwable) {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			Throwable print_throwable = throwable;
			Throwable cause = throwable.getCause();
			if(cause != null) {
				print_throwable = cause;
			}
			print_throwable.printStackTrace(cur_out);
		}
	}

	/**
	 * Callers may write to the returned stream unconditionally. It is System.err unless the level
	 * is NONE, in which case it is the dummy stream.
	 */
	public PrintStream getPrintStreamErr() {
		PrintStream ret_out = printStreamArr[ERROR];

		if(ret_out == null) {
			//出力が無効なレベルではダミーストリームを返す
			ret_out = dummyPrintStream;
		}

		return ret_out;
	}

	public PrintStream getPrintStreamWarn() {
		PrintStream ret_out = printStreamArr[WARN];

		if(ret_out == null) {
			//出力が無効なレベルではダミーストリームを返す
			ret_out = dummyPrintStream;
		}

		return ret_out;
	}

	public PrintStream getPrintStreamInfo() {
		PrintStream ret_out = printStreamArr[INFO];

		if(ret_out == null) {
			//出力が無効なレベルではダミーストリームを返す
			ret_out = dummyPrintStream;
		}

		return ret_out;
	}

	public PrintStream getPrintStreamDebug() {
		PrintStream ret_out = printStreamArr[DEBUG];

		if(ret_out == null) {
			//出力が無効なレベルではダミーストリームを返す
			ret_out = dummyPrintStream;
		}

		return ret_out;
	}

	public PrintStream getPrintStreamVerb() {
		PrintStream ret_out = printStreamArr[VERBOSE];

		if(ret_out == null) {
			//出力が無効なレベルではダミーストリームを返す
			ret_out = dummyPrintStream;
		}

		return ret_out;
	}


	/**
	 * Prints each element on its own line, at VERBOSE only. An empty array prints nothing.
	 */
	public void emitArrVerb(String[] str_arr) {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			for(int i=0; i<str_arr.length; i++) {
				cur_out.println(str_arr[i]);
			}
		}
	}

	/**
	 * println(Object) writes String.valueOf of each element, so a null element appears as the text
	 * null.
	 */
	public void emitArrVerb(Object[] obj_arr) {
		PrintStream cur_out = printStreamArr[VERBOSE];
		if(cur_out != null) {
			for(int i=0; i<obj_arr.length; i++) {
				cur_out.println(obj_arr[i]);
			}
		}
	}

	/**
	 * Writes straight to the persistor without checking the verbosity level, so persisted lines
	 * are kept even at NONE. No lock on this object is taken.
	 */
	public void persistln(String p_str) {
		filePersistor.persistln(p_str);
	}

	/**
	 * Hands the throwable itself to the persistor, unlike printErr(Throwable), which prints its
	 * cause when one exists. It is also independent of the level.
	 */
	public void persist(Throwable throwable) {
		filePersistor.persist(throwable);
	}


}
