/*
 * Runs as a worker thread that, on each processRun pass, checks a schedule built from config and,
 * when it is due, sends an internal GET to each configured URI through the web application
 * context's dispatcher, then sleeps out the rest of the interval. init must run first, because it
 * supplies the time manager and context that processRun and getCurrTimeMs use.
 * configure(StrAttrContext) must also run before processRun, since it builds the job and the URI
 * list. processRun and processTimedEvent share the executing flag and start time, and the
 * timed-event callback only logs a run older than timeout_ms.
 */
package jp.norsavia.firecat.ncron;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.dispatcher.IInternalRequestDispatcher;
import jp.norsavia.firecat.dispatcher.InternalWebletRequestCore;
import jp.norsavia.firecat.dispatcher.InternalWebletResponseCore;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.firecat.weblet.HttpWebletRequestProxy;
import jp.norsavia.firecat.weblet.HttpWebletResponseProxy;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.IRebuildableObj;
import jp.norsavia.util.StdThread;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.util.time.ITimedEventListener;
import jp.norsavia.util.time.TimedEvent;

public class NCronWorker extends StdThread implements IRebuildableObj, ITimedEventListener {
	/**
	 * Set once by init. processRun calls createCopy on it for each request and sets request
	 * attributes on the result, not on this field.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Set only after every lookup in init succeeds, so a failed init leaves it false and a later
	 * call can try again.
	 */
	private boolean fg_class_inited = false;

	private MotorManager motorManager = null;
	private MotorTimeManager motorTimeManager = null;
	private WeppliContextCore weppliContextCore = null;

	String worker_name = "Anonymous NCron Worker";
	String worker_scheme = "http";
	String worker_user_agent = "NCron/1.0";
	int timeout_ms = 60000;

	int sleep_timeout_ms = 60000;

	private boolean fg_cron_executing = false;
	long curr_processing_start_time = 0;

	private NCronJob nCronJob = null;

	String[] target_page_uri_arr = null;


	/**
	 * Synchronized and guarded by the flag, so only the first successful call takes effect. A
	 * NullPointerException from any lookup is rethrown as ConfigRtException. initAttrContext is
	 * assigned before the try, so it keeps the new value even when the lookups fail.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {

				initAttrContext = p_initAttrContext;

				try {
					motorManager = Motor.getMotorManager(p_initAttrContext
							.getAttr("privilege_key_obj"));

					motorTimeManager = motorManager.getMotorTimeManager();

					weppliContextCore = (WeppliContextCore) p_initAttrContext
							.getAttr("weppliContextCore");
				} catch (NullPointerException npe) {
					throw new ConfigRtException("Bad config", npe);
				}
				AppLogger.out.printlnDebug("NCorn Worker: " + worker_name + " created.");

				fg_class_inited = true;
			}
		}
	}

	/**
	 * Each call replaces the job and the URI list. nsp_context_uri_path is split on commas, so
	 * "/a,/b" gives two targets that each run on the same schedule.
	 */
	public void configure(StrAttrContext configAttrContext) {
		synchronized (this) {
			worker_name = "NCron Worker - " + configAttrContext.getAttr("idt_name");

			String target_page_uri = configAttrContext.getAttr("nsp_context_uri_path");

			String day_of_week = configAttrContext.getAttr("day_of_week");
			String month = configAttrContext.getAttr("month");
			String day_of_month = configAttrContext.getAttr("day_of_month");
			String hour = configAttrContext.getAttr("hour");
			String minute = configAttrContext.getAttr("minute");

			this.nCronJob = new NCronJob();
			nCronJob.configure(day_of_week, month, day_of_month, hour, minute);

			this.target_page_uri_arr = GenUtils.parseCommaDelimitedToStrArray(target_page_uri);

			// This check runs after both fields are assigned, so a throw still leaves the new job
			// and an empty array in place.
			if (this.target_page_uri_arr.length == 0) {
				throw new IllegalArgumentException("No target_page_uri");
			}
		}
	}

	public void configure() {
	}

	public int getTimeout_ms() {
		return timeout_ms;
	}

	public String getWorker_name() {
		return worker_name;
	}

	public void setWorker_name(String worker_name) {
		this.worker_name = worker_name;
	}

	public void setTimeout_ms(int timeout_ms) {
	}

	public void rebuild() {
	}

	public void kill() {
	}

	/**
	 * The time is read once, and that same start time goes to isTimeForExec and to every
	 * executeJob call in the pass. This way all targets of one run share a single timestamp.
	 */
	protected boolean processRun() {

		curr_processing_start_time = getCurrTimeMs();

		if (nCronJob.isTimeForExec(curr_processing_start_time)) {

			fg_cron_executing = true;

			for (int i=0; i<target_page_uri_arr.length; i++) {

				String target_page_uri = target_page_uri_arr[i];

				InternalWebletRequestCore internalRequest = new InternalWebletRequestCore();
				InternalWebletResponseCore internalResponse = new InternalWebletResponseCore();

				// The response is initialised from its own copy, and the request gets a second
				// fresh copy. The loopback connection values below therefore go only into the
				// request's context.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				internalResponse.init(temp_initAttrContext);

				temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("CONNECTING_ADDR", "127.0.0.1");
				temp_initAttrContext.setAttr("CONNECTING_PORT", "127001");
				temp_initAttrContext.setAttr("CONNECTING_HOST", "localhost");
				temp_initAttrContext.setAttr("LOCAL_ADDR", "127.0.0.1");
				temp_initAttrContext.setAttr("LOCAL_PORT", "127001");

				temp_initAttrContext.setAttr("req_scheme", worker_scheme);
				temp_initAttrContext.setAttr("req_method", "GET");
				temp_initAttrContext.setAttr("raw_uri", target_page_uri);
				temp_initAttrContext.setAttr("SERVER_PROTOCOL", "HTTP/1.0");

				// The host name comes from the context, while the port is fixed.
				temp_initAttrContext.setAttr("SERVER_NAME", weppliContextCore.getHostname());
				temp_initAttrContext.setAttr("SERVER_PORT", "80");

				// The request is initialised before the response reads it through
				// configureWithRequest. It is then bound to the context before its URI is read.
				internalRequest.init(temp_initAttrContext);

				internalResponse.configureWithRequest(internalRequest);

				internalRequest.configureWithWeppliContextCore(weppliContextCore);

				internalRequest.setHeader("User-Agent", worker_user_agent);

				WebUri curr_webUri = internalRequest.getWebUri();
				// The URI is mapped through the context before that same object is used to look up
				// the dispatcher.
				weppliContextCore.mapInitReqUri(curr_webUri);
				IInternalRequestDispatcher internalRequestDispatcherImpl = weppliContextCore.getInternalRequestDispatcher(curr_webUri, true, false);

				internalRequestDispatcherImpl.invoke(new HttpWebletRequestProxy(internalRequest), new HttpWebletResponseProxy(internalResponse));

				nCronJob.executeJob(curr_processing_start_time);
			}
		}

		try {
			// Sleeps whatever remains of the interval. With a 60000 ms interval, a start at
			// 1,000,000 and the clock now at 1,015,000, it sleeps 45000 ms. A pass that took 60000
			// ms or more does not sleep.
			long sleep_time = sleep_timeout_ms - (getCurrTimeMs() - curr_processing_start_time);
			if (sleep_time > 0) {
				sleep(sleep_time);
			}
		} catch (InterruptedException ie) {
			AppLogger.out.printlnDebug("interruptedException: "
					+ ie.getLocalizedMessage());
		}

		return true;
	}

	public void processTimedEvent(TimedEvent timedEvent) {
		// Logs only, and only while the flag is set and more than timeout_ms has passed since the
		// last start. Nothing is stopped or reset.
		if (fg_cron_executing) {
			if (getCurrTimeMs() - curr_processing_start_time > timeout_ms) {
				AppLogger.out.printlnDebug("NCron Worker: "
						+ worker_name + " request parsing timedout.");
			}
		}
	}

	/**
	 * Reads the motor time manager set by init, so calling it before init throws
	 * NullPointerException.
	 */
	public long getCurrTimeMs() {
		return this.motorTimeManager.getCurrTimeMs();
	}
}
