/*
 * Starts one server for the whole class, with a second Weppli at /app on APPROOT and several pages
 * that each hold a FileUploader with different rules, plus a page that reads the multipart fields.
 * post builds multipart/form-data bodies by hand. The tests check where the redirect Location
 * points and which files end up under each files/ directory.
 */
package jp.norsavia.firecat.nsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import jp.norsavia.firecat.ServerProcess;
import jp.norsavia.firecat.ServerProcess.Response;

/** File upload from an NSP page through the nsp:FileUploader tag and MultipartRequest. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FileUploadTest
{
	static final String ROOT = "WEBHOST/DEFAULT/WWWROOT/";
	static final String APP = "WEBHOST/DEFAULT/APPROOT/";
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.getDecoder().decode(
		"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==");
	/**
	 * A plain instance field is shared by every test because PER_CLASS keeps one test instance.
	 */
	ServerProcess server;

	/**
	 * Stores files under files/ next to the page and redirects to ok.nsp or err.nsp, both relative
	 * to the page.
	 */
	static String uploader(String attrs)
	{
		return "<nsp:FileUploader upload_input_name=\"file\" file_gen_path=\"files/\" process_success_target_url=\"ok.nsp\""
			+ " process_error_target_url=\"err.nsp\" " + attrs + "/>";
	}

	@BeforeAll
	void start() throws Exception
	{
		server = new ServerProcess();
		// Inserts the /app context right after the first Weppli; edit throws if the text with its
		// newline and tab is not found.
		server.edit("conf/motor.xml", "</Weppli>\n\t</Host>", "</Weppli><Weppli idt_web_context_path=\"/app\" base_path=\"APPROOT/\"></Weppli></Host>");
		// csv is both accepted and rejected; rejectedFilesGoToTheErrorUrlAndStoreNothing expects
		// data.csv to go to err.nsp.
		server.write(ROOT + "up.nsp", uploader("accepted_exts=\"txt,csv\" rejected_exts=\"csv\""));
		server.write(ROOT + "open.nsp", uploader("allow_nsp_files=\"true\" allow_file_with_no_ext=\"true\""));
		// The text "closed" after the tag is what the page prints when no upload runs.
		server.write(ROOT + "gated.nsp", uploader("upload_submit_btn_name=\"go\" allow_unknown_files=\"true\"") + "closed");
		server.write(ROOT + "fields.nsp", "<% var rfp = new Packages.jp.norsavia.firecat.util.multipartrequest.RequestFileProcessor(pageContext); %>"
			+ "note=<%= rfp.getMultipartRequestParamValue('note') %> tags=<%= rfp.getMultipartRequestParamValues('tag').join(',') %>"
			+ " file=<%= rfp.getBaseFilename('file') %>:<%= rfp.getFileSize('file') %>");
		server.write(APP + "sub/up.nsp", uploader("accepted_exts=\"txt\""));
		// The target directories exist before the server starts, so each upload has a folder to
		// write into.
		for (String dir : new String[] { ROOT + "files", APP + "sub/files" })
			Files.createDirectories(server.file(dir));
		assertTrue(server.start(), server.output.toString());
	}

	@AfterAll
	void stop() throws Exception
	{
		server.stop();
	}

	/** POSTs multipart/form-data: name/value pairs, and file parts as "@filename" with their bytes. */
	static Response post(String path, Object... parts) throws Exception
	{
		String boundary = "----b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A file part takes three slots (name, bytes, filename): the extra i++ skips the filename,
		// so "file", PNG, "dot.png" moves i from 0 to 3.
		for (int i = 0; i + 1 < parts.length; i += 2)
		{
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
			byte[] data;
			if (parts[i + 1] instanceof byte[])
			{
				head += "; filename=\"" + parts[i + 2] + "\"\r\nContent-Type: application/octet-stream";
				data = (byte[]) parts[i + 1];
				i++;
			}
			else data = ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8);
			body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			// Each part ends with CRLF before the next boundary, and the closing boundary carries
			// the trailing "--".
			body.write("\r\n".getBytes());
		}
		body.write(("--" + boundary + "--\r\n").getBytes());
		return ServerProcess.request("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadedFilesAreStoredUnderTheWeppliAndRedirectToSuccess() throws Exception
	{
		Response r = post("/up.nsp", "file", bytes("line1\r\nline2\r\n"), "notes.txt");
		assertEquals(302, r.status);
		// The Location may carry an ;NSESSIONID path parameter before the query that reports the
		// stored name.
		assertTrue(r.header("Location").matches("http://127.0.0.1:\\d+/ok.nsp(;NSESSIONID=\\w+)?\\?file_uploaded=true&uploaded_filename=notes.txt"), r.header("Location"));
		assertEquals("line1\r\nline2\r\n", server.read(ROOT + "files/notes.txt"));

		// A client path with backslashes is cut to its base name, so the file lands as
		// files/dot.png.
		r = post("/up.nsp", "file", PNG, "C:\\pics\\dot.png");
		assertTrue(r.header("Location").contains("file_uploaded=true&uploaded_filename=dot.png"), r.header("Location"));
		assertArrayEquals(PNG, Files.readAllBytes(server.file(ROOT + "files/dot.png")));

		// Inside /app the relative success URL resolves to /app/sub/ok.nsp and the file is stored
		// under APPROOT's sub/files.
		r = post("/app/sub/up.nsp", "file", bytes("in app"), "a.txt");
		assertTrue(r.header("Location").contains("/app/sub/ok.nsp"), r.header("Location"));
		assertEquals("in app", server.read(APP + "sub/files/a.txt"));
	}

	@Test
	void rejectedFilesGoToTheErrorUrlAndStoreNothing() throws Exception
	{
		// Each name fails a different rule: not accepted (exe, png), explicitly rejected (csv), an
		// .nsp page, and no extension.
		String[][] cases = { { "up.nsp", "tool.exe" }, { "up.nsp", "data.csv" }, { "up.nsp", "page.nsp" },
			{ "up.nsp", "fake.png" }, { "up.nsp", "README" } };
		for (String[] c : cases)
		{
			Response r = post("/" + c[0], "file", bytes("text"), c[1]);
			assertTrue(r.header("Location").contains("/err.nsp"), c[1] + " " + r.header("Location"));
			assertTrue(r.header("Location").endsWith("?file_uploaded=false"), r.header("Location"));
			// A rejected upload leaves no file under its own name.
			assertFalse(Files.exists(server.file(ROOT + "files/" + c[1])), c[1]);
		}
		// a form that is not multipart carries no file
		Response r = ServerProcess.request("POST", "/up.nsp", "application/x-www-form-urlencoded", bytes("file=x.txt"));
		// An urlencoded POST also redirects to err.nsp with file_uploaded=false.
		assertTrue(r.header("Location").contains("/err.nsp") && r.header("Location").endsWith("?file_uploaded=false"), r.header("Location"));
		// the flags let .nsp files and names without an extension through
		for (String name : new String[] { "page.nsp", "README" })
		{
			// open.nsp sets no accepted_exts, and its two flags let these names be stored.
			assertTrue(post("/open.nsp", "file", bytes("ok"), name).header("Location").contains("uploaded_filename=" + name));
			assertEquals("ok", server.read(ROOT + "files/" + name));
		}
	}

	@Test
	void formFieldsBesideTheFileReachThePage() throws Exception
	{
		// A repeated field returns both values in order, and getFileSize equals the number of
		// bytes sent.
		Response r = post("/fields.nsp", "note", "hi there", "tag", "a", "tag", "b", "file", PNG, "dot.png");
		assertEquals("note=hi there tags=a,b file=dot.png:" + PNG.length, r.body.trim());
		// the upload runs only when the named submit button came with the form
		r = post("/gated.nsp", "file", bytes("x"), "gate.bin");
		// Without the "go" part the tag does nothing: the page answers 200 with its own text and
		// stores no file.
		assertEquals(200, r.status);
		assertEquals("closed", r.body.trim());
		assertFalse(Files.exists(server.file(ROOT + "files/gate.bin")));
		// With the button part present the upload runs, and allow_unknown_files lets the .bin name
		// through.
		r = post("/gated.nsp", "go", "Upload", "file", bytes("x"), "gate.bin");
		assertTrue(r.header("Location").contains("uploaded_filename=gate.bin"), r.header("Location"));
		assertEquals("x", server.read(ROOT + "files/gate.bin"));
	}
}
