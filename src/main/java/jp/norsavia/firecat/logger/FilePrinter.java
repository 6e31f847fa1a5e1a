/*
 * Queues text into a StrQueue under this object's lock. println appends a CR LF pair before
 * queueing, and print queues the string unchanged. It also holds a filename and path given at
 * construction.
 */
package jp.norsavia.firecat.logger;

import jp.norsavia.util.StrQueue;

public class FilePrinter {
	private StrQueue strQueue =null;

	private String filename = "";
	private String filepath = "";

	public FilePrinter(String filename, String filepath){
		   strQueue = new StrQueue();
		this.filename = filename;
		this.filepath = filepath;
	}

	public void print(String p_str) {
		synchronized(this) {
			strQueue.add(p_str);
		}
	}

	public void println(String p_str) {
		synchronized(this) {
			strQueue.add(p_str+"\r\n");
		}
	}

}
