/*
 * Static output point for alert text and stack traces, writing to System.err unless another stream
 * is set.
 */
package jp.norsavia.firecat.logger;

import java.io.PrintStream;

public class AlertPrinter {
    static PrintStream printStream = System.err;

    public static PrintStream getPrintStream() {
        return printStream;
    }
    public static void setPrintStream(PrintStream p_printStream) {
        printStream = p_printStream;
    }
    
    /**
     * Both print methods lock the class, so concurrent messages do not interleave.
     */
    public static synchronized void println(String str) {
        printStream.println(str);
    }
    
    public static synchronized void printException(Exception exception) {
        exception.printStackTrace(printStream);
    }
}
