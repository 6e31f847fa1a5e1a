/*
 * Checks rules of jp.norsavia.util directly, without a server. The tests cover null handling in
 * collections, URL-encoded parsing, number ranges and hex parsing, path splitting against a real
 * temporary directory, and restarting StdThread after stop. Each test is independent of the
 * others.
 */
package jp.norsavia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Rules of jp.norsavia.util that the server's jobs rest on. */
class UtilRulesTest
{
	@Test
	void nullInputsGiveEmptyAnswers()
	{
		// A null source gives an empty vector, not an exception.
		assertEquals(0, new ObjVector(null).size());
		OrderedStrDictionary dict = new OrderedStrDictionary();
		dict.setValue("k", "v");
		assertNull(dict.getValue(null));
		assertEquals(-1, dict.indexOfKey(null));
		assertEquals("v", dict.getValue("k"));
	}

	@Test
	void urlEncodedStringsAndRanges() throws Exception
	{
		// '+' and %20 both decode to a space; a repeated key keeps both values in order, and a key
		// without '=' maps to "".
		StrParamContext params = GenUtils.parseUrlEncodedStr("a=1&b=x%20y+z&a=2&flag", "UTF-8");
		assertArrayEquals(new String[] { "1", "2" }, params.getAllParamsForKey("a"));
		assertEquals("x y z", params.getParam("b"));
		assertEquals("", params.getParam("flag"));
		// The single-argument overload throws ParseException on a bad escape such as %zz.
		assertThrows(java.text.ParseException.class, () -> GenUtils.parseUrlEncodedStr("a=%zz"));
		// "1-3" expands inclusively to 1, 2, 3; a plain number passes through.
		assertArrayEquals(new String[] { "1", "2", "3", "7" }, GenUtils.expandDashDelimitedNumRange(new String[] { "1-3", "7" }));
		// Hex "1a" gives 26; the trailing space does not cause a failure.
		assertEquals(0x1a, GenUtils.parseInt("1a ".getBytes(StandardCharsets.ISO_8859_1), 16));
	}

	@Test
	void actualPathSplitsPathInfoAfterAnExistingFile() throws Exception
	{
		Path base = Files.createTempDirectory("base");
		Files.createDirectories(base.resolve("dir"));
		Files.write(base.resolve("dir/page.nsp"), new byte[0]);
		// The lookup walks the path until it reaches an existing file; everything after it, with
		// its leading slash, becomes path_info.
		StrAttrContext found = GenUtils.findActualPath(base + "/", "/dir/page.nsp/extra/info");
		assertEquals("/extra/info", found.getAttr("path_info"));
		assertEquals("page.nsp", found.getAttr("actual_obj_name"));
		assertEquals("true", found.getAttr("fg_path_really_exists"));
		found = GenUtils.findActualPath(base + "/", "/dir/missing.html");
		assertEquals("false", found.getAttr("fg_path_really_exists"));
		// An existing directory is flagged with fg_is_directory="true".
		assertEquals("true", GenUtils.findActualPath(base + "/", "/dir").getAttr("fg_is_directory"));
	}

	@Test
	void stdThreadRunsAgainAfterStop() throws Exception
	{
		AtomicInteger runs = new AtomicInteger();
		StdThread worker = new StdThread()
		{
			protected boolean processRun()
			{
				// Each call counts once and sleeps 10 ms, so the count grows at a bounded rate
				// while the thread runs.
				runs.incrementAndGet();
				try { sleep(10); } catch (InterruptedException e) { }
				return true;
			}

			public void kill() { }
		};
		worker.start();
		Thread.sleep(100);
		worker.stop();
		// The wait after stop lets any call already in progress finish before the count is
		// sampled.
		Thread.sleep(100);
		assertFalse(worker.isRunning());
		int after_stop = runs.get();
		Thread.sleep(100);
		// No call runs while the thread is stopped, so the count stays the same over the next 100
		// ms.
		assertEquals(after_stop, runs.get());
		worker.start();
		Thread.sleep(100);
		assertTrue(worker.isRunning());
		// After start again, the count grows past its value at stop.
		assertTrue(runs.get() > after_stop);
		worker.shutdown();
	}
}
