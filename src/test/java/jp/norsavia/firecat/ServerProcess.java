package jp.norsavia.firecat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jp.norsavia.firecat.njp.Njp13Packet;
import jp.norsavia.firecat.startup.local.LocalAdminClient;

/**
 * Test helper: runs the real server (StandAloneServer) in its own JVM on a temp copy of the
 * shipped app home, and talks to it over loopback as a user would.
 */
public class ServerProcess
{
	/** Loopback ports; -Dfirecat.test.http_port / njp_port / ssl_port move them (motor.xml is edited to match). */
	public static final int HTTP_PORT = Integer.getInteger("firecat.test.http_port", 9090);
	public static final int NJP_PORT = Integer.getInteger("firecat.test.njp_port", 9009);
	public static final int SSL_PORT = Integer.getInteger("firecat.test.ssl_port", 9443);
	public static final String BASE = "http://127.0.0.1:" + HTTP_PORT;

	public final Path home;
	public final StringBuffer output = new StringBuffer();
	private final CountDownLatch started = new CountDownLatch(1);
	private Process process;
	private Thread reader;

	public ServerProcess() throws IOException
	{
		home = Files.createTempDirectory("firecat_home");
		Path src = Paths.get("firecat_home");
		try (Stream<Path> walk = Files.walk(src))
		{
			for (Path p : (Iterable<Path>) walk::iterator)
			{
				Path dest = home.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dest);
				else Files.copy(p, dest);
			}
		}
		edit("conf/motor.xml", "port=\"9090\"", "port=\"" + HTTP_PORT + "\"");
		edit("conf/motor.xml", "port=\"9009\"", "port=\"" + NJP_PORT + "\"");
		edit("conf/motor.xml", "port=\"9443\"", "port=\"" + SSL_PORT + "\"");
	}

	public Path file(String relative) { return home.resolve(relative); }

	public void write(String relative, String content) throws IOException
	{
		Path p = file(relative);
		Files.createDirectories(p.getParent());
		Files.write(p, content.getBytes(StandardCharsets.UTF_8));
	}

	public String read(String relative) throws IOException
	{
		return new String(Files.readAllBytes(file(relative)), StandardCharsets.UTF_8);
	}

	/** Replaces text in conf/motor.xml (or another file of the app home). */
	public void edit(String relative, String from, String to) throws IOException
	{
		String s = read(relative);
		if (!s.contains(from)) throw new IllegalArgumentException(from + " not in " + relative);
		write(relative, s.replace(from, to));
	}

	/** Starts the server; returns true on STARTUP_OK, false on STARTUP_FAILED. */
	public boolean start() throws Exception
	{
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		ProcessBuilder pb = new ProcessBuilder(java, "-Djdk.home=" + System.getProperty("java.home"),
			"-cp", System.getProperty("java.class.path"), "jp.norsavia.firecat.startup.StandAloneServer",
			"start", "-app_home=" + Paths.get("").toAbsolutePath().relativize(home) + File.separator); // relative, as in the README
		pb.redirectErrorStream(true);
		process = pb.start();
		reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				String line;
				while ((line = r.readLine()) != null)
				{
					output.append(line).append('\n');
					if (line.startsWith("STARTUP_")) started.countDown();
				}
			}
			catch (IOException e) { }
			started.countDown();
		});
		reader.setDaemon(true);
		reader.start();
		started.await(60, TimeUnit.SECONDS);
		return output.indexOf("STARTUP_OK") >= 0;
	}

	/** Sends an admin command; false if the server has not answered in 60 s, so a hang fails a test instead of stalling it. */
	public boolean admin(String command) throws Exception
	{
		Thread t = new Thread(() -> {
			try { new AdminClient().sendCommand(command); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		t.join(60000);
		return !t.isAlive();
	}

	/** Sends a GET on the socket and reloads while that kept connection is read; false if the reload has no answer. */
	public boolean reloadWhileKept(Socket kept) throws Exception
	{
		kept.setSoTimeout(10000);
		kept.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
		readUntil(kept.getInputStream(), "\r\n\r\n");
		return admin("reload");
	}

	/** Reads until the text read ends with the given end, or the server closes the connection. */
	public static String readUntil(InputStream in, String end) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int c; !sb.toString().endsWith(end) && (c = in.read()) != -1; ) sb.append((char) c);
		return sb.toString();
	}

	/** The real admin client (its main would exit the test JVM on an error), on NJP_PORT. */
	static class AdminClient extends LocalAdminClient
	{
		AdminClient() { super("127.0.0.1", NJP_PORT); }

		@Override
		protected void sendCommand(String cmd_str) throws Exception { super.sendCommand(cmd_str); }
	}

	/** Sends a one-packet NJP request of the given type, as the admin client does, and returns the reply. */
	public static String njp(int type) throws IOException
	{
		Njp13Packet packet = new Njp13Packet();
		packet.resetRequestPacket();
		packet.setPacket_sub_type(type);
		packet.markAsLast();
		packet.markPayload_length();
		try (Socket s = new Socket("127.0.0.1", NJP_PORT))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write(packet.getByteBuffer(), 0, packet.getPacket_data_length());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Runs the NJP test client (Njp13Client) with the command typed on its input. */
	public static void njpClient(String command) throws Exception
	{
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dnjp.port=" + NJP_PORT,
			"-cp", System.getProperty("java.class.path"), "jp.norsavia.firecat.njp.client.Njp13Client").redirectErrorStream(true).start();
		p.getOutputStream().write((command + "\n\\e\n").getBytes(StandardCharsets.ISO_8859_1));
		p.getOutputStream().close();
		if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly();
	}

	/** Stops the server through the admin port; kills it if it has not ended in time. */
	public int stop() throws Exception
	{
		if (process == null) return -1;
		if (!process.waitFor(1, TimeUnit.SECONDS)) admin("stop");
		if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		reader.join(5000); // the output is complete once stop() returns
		return process.exitValue();
	}

	public static Response get(String path, String... headers) throws IOException
	{
		return request("GET", path, null, null, headers);
	}

	public static Response request(String method, String path, String contentType, byte[] body, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		byte[] bytes = (status >= 400 ? (c.getErrorStream() == null ? new byte[0] : c.getErrorStream().readAllBytes()) : c.getInputStream().readAllBytes());
		return new Response(status, c, new String(bytes, StandardCharsets.UTF_8));
	}

	public static class Response
	{
		public final int status;
		public final HttpURLConnection connection;
		public final String body;

		Response(int status, HttpURLConnection connection, String body)
		{
			this.status = status;
			this.connection = connection;
			this.body = body;
		}

		public String header(String name) { return connection.getHeaderField(name); }
	}
}
