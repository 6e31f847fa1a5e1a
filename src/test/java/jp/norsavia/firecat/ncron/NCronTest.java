package jp.norsavia.firecat.ncron;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import jp.norsavia.firecat.ServerProcess;

/** The NCron job (an internal request within about a minute, also after a reload) and the slot rules. */
class NCronTest
{
	@Test
	void everyMinuteEntryRequestsItsPage() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.edit("conf/motor.xml", "base_path=\"WWWROOT/\">", "base_path=\"WWWROOT/\">"
			+ "<Weblet idt_name=\"hit\" class_name=\"jp.norsavia.firecat.HitWeblet\"/><WebletMap idt_name=\"hit\" map_pattern=\"/hit/*\" weblet_name=\"hit\"/>"
			+ "<NCron idt_name=\"tick\" nsp_context_uri_path=\"/hit/ncron\" minute=\"*\"></NCron>");
		String events = "logs/persistant_event_log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		try
		{
			assertTrue(server.start(), server.output.toString());
			// the reload stops the worker and starts it again; the hit must still come
			server.admin("reload");
			// 75 s: the job is due within a minute, and the rest leaves room for the reload and
			// the server's start.
			long end = System.currentTimeMillis() + 75000;
			// The file is checked to exist before it is read. Its name takes the date from the
			// test JVM's clock.
			while (!(server.file(events).toFile().exists() && server.read(events).contains("HitWeblet /hit/ncron NCron/1.0"))
				&& System.currentTimeMillis() < end)
			{
				// Polls once a second until the deadline. The assertion below then shows the
				// server output if the line never came.
				Thread.sleep(1000);
			}
			assertTrue(server.read(events).contains("HitWeblet /hit/ncron NCron/1.0"), server.output.toString());
		}
		finally
		{
			assertEquals(0, server.stop());
		}
	}

	/** 04:05 (or 00:00) of the day three days from now, as the local time zone counts. */
	static Calendar inThreeDays(int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 3);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	void weeklyJobIsDueOnItsDayOnly()
	{
		Calendar due = inThreeDays(4, 5);
		// Calendar counts Sunday as 1 through Saturday as 7, so minus one gives 0 to 6. For
		// example, a Wednesday (4) gives "3".
		String dow = String.valueOf(due.get(Calendar.DAY_OF_WEEK) - 1);
		NCronJob job = new NCronJob();
		job.configure(dow, "", "", "4", "5");
		// One minute before the slot is not due, one second after it is.
		assertFalse(job.isTimeForExec(due.getTimeInMillis() - 60000));
		assertTrue(job.isTimeForExec(due.getTimeInMillis() + 1000));

		// the day of week alone: every minute of that day, from its midnight
		due = inThreeDays(0, 0);
		job = new NCronJob();
		job.configure(dow, "*", "", "", "*");
		assertFalse(job.isTimeForExec(due.getTimeInMillis() - 60000));
		assertTrue(job.isTimeForExec(due.getTimeInMillis() + 1000));
	}

	@Test
	void thisHourOnAnotherDayWaitsForThatDay()
	{
		Calendar now = Calendar.getInstance();
		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		Calendar due = (Calendar) now.clone();
		due.set(Calendar.MINUTE, 0);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);

		// yesterday's weekday at this hour, every minute: six days from now, from minute 0
		due.add(Calendar.DATE, 6);
		NCronJob job = new NCronJob();
		// Yesterday in the 0..6 count is DAY_OF_WEEK minus 2, taken mod 7. For example, Monday (2)
		// gives (2+5)%7 = 0, Sunday.
		job.configure(String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7), "", "", hour, "");
		assertFalse(job.isTimeForExec(due.getTimeInMillis() - 60000));
		assertTrue(job.isTimeForExec(due.getTimeInMillis() + 1000));

		// yesterday's day of the month (28 at most, so no month rolls it over) at this hour:
		// that day's minute 0, next month once it has passed
		int today = now.get(Calendar.DAY_OF_MONTH);
		// Clamped to 28 so the day exists in every month. On the 1st, yesterday lay in the last
		// month, so 28 is used. For example, the 31st gives 28.
		int day = today == 1 ? 28 : Math.min(today - 1, 28);
		// Takes back the six days added above: today, this hour, minute 0.
		due.add(Calendar.DATE, -6);
		due.set(Calendar.DAY_OF_MONTH, day);
		// Only on the 1st does day 28 still lie ahead this month. Otherwise the day has passed and
		// the slot is next month's.
		if (due.before(now))
			due.add(Calendar.MONTH, 1);
		job = new NCronJob();
		job.configure("", "", String.valueOf(day), hour, "");
		assertFalse(job.isTimeForExec(due.getTimeInMillis() - 60000));
		assertTrue(job.isTimeForExec(due.getTimeInMillis() + 1000));
	}

	@Test
	void midnightStaysMidnightWhenComputedInTheAfternoon()
	{
		TimeZone saved = TimeZone.getDefault();
		try
		{
			// a zone where it is now 15:xx
			int utc_hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// Picks an offset so local time is now 15:xx. For example, UTC 20:xx gives GMT-05:00
			// and UTC 03:xx gives GMT+12:00.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utc_hour)));
			int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			// Never today: from the 28th on it is the 1st, which is next month's. Days up to 28
			// exist in every month.
			int day = today < 28 ? today + 1 : 1;
			// every minute of another day of the month starts at that day's midnight
			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(new NCronJobTimeSlot(-1, day, -1, -1).getNextExecTimeInMilliSecs());
			assertEquals(day, next.get(Calendar.DAY_OF_MONTH));
			assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, next.get(Calendar.MINUTE));
		}
		finally
		{
			// The default zone is JVM-wide, so it is put back even when an assertion fails.
			TimeZone.setDefault(saved);
		}
	}
}
