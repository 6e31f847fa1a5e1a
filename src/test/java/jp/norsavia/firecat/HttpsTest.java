/*
 * Checks the server over TLS, using a keystore made by keytool and the SslConnector taken out of
 * its comment in a temp motor.xml. trustAll runs once, before the tests, and sets the process-wide
 * defaults that both ServerProcess.get and the kept sockets use for HTTPS. httpsServer builds the
 * edited app home that both tests start. One test checks files, a weblet over both connectors, and
 * reloads made while a TLS connection is held open. The other checks that a wrong keystore
 * password makes startup fail.
 */
package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTPS job: the shipped SslConnector, taken out of its comment, with a keystore made as the README says. */
class HttpsTest
{
	/**
	 * ServerProcess.request uses this unchanged because it starts with "http". Paths without a
	 * scheme go to the plain BASE instead.
	 */
	static final String HTTPS = "https://127.0.0.1:" + ServerProcess.SSL_PORT;

	/** Trusts the self-signed key, as curl -k does. */
	@BeforeAll
	static void trustAll() throws Exception
	{
		// Accepts every chain and names no issuers, so the self-signed certificate made by keytool
		// passes the TLS handshake.
		X509TrustManager all = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] c, String a) { }
			public void checkServerTrusted(X509Certificate[] c, String a) { }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { all }, new SecureRandom());
		// The factory and verifier are static defaults, so they hold for every HttpsURLConnection
		// and every socket this JVM makes after this point.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// Any host name is accepted because the certificate says CN=localhost while the tests
		// connect to 127.0.0.1.
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}

	/** Makes the keystore with keytool (password "changeit") and uncomments the SslConnector with the given password. */
	static ServerProcess httpsServer(String pass) throws Exception
	{
		ServerProcess server = new ServerProcess();
		String keystore = server.file("conf/keystore.jks").toString();
		// keytool comes from the running JDK, and the store and key both get the password
		// "changeit". Its merged output is discarded so that waitFor cannot stall on a pipe nobody
		// reads.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "firecat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
			"-storetype", "JKS", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		// The lazy DOTALL match takes the comment opener line, the first SslConnector element up
		// to its closing tag, and the comment close. group(1) is the element alone.
		Matcher m = Pattern.compile("<!--[^\n]*\n\\s*(<SslConnector.*?</SslConnector>)\\s*-->", Pattern.DOTALL).matcher(server.read("conf/motor.xml"));
		assertTrue(m.find());
		// Replaces the whole comment with the bare element, pointing it at the absolute temp
		// keystore. Every "changeit" in the element becomes pass, while the keystore itself keeps
		// "changeit".
		server.edit("conf/motor.xml", m.group(), m.group(1).replace("firecat_home/conf/keystore.jks", keystore).replace("changeit", pass));
		return server;
	}

	@Test
	void httpsServesFilesAndWeblets() throws Exception
	{
		ServerProcess server = httpsServer("changeit");
		server.edit("conf/motor.xml", "base_path=\"WWWROOT/\">", "base_path=\"WWWROOT/\">"
			+ "<Weblet idt_name=\"hit\" class_name=\"jp.norsavia.firecat.HitWeblet\"/><WebletMap idt_name=\"hit\" map_pattern=\"/hit/*\" weblet_name=\"hit\"/>");
		// allowed_proxies on both connectors lets a loopback client's X-Forwarded-For become the
		// remote address that HitWeblet reports.
		server.edit("conf/motor.xml", "<SslConnector ", "<SslConnector allowed_proxies=\"127.0.0.1\" ");
		server.edit("conf/motor.xml", "<WebConnector ", "<WebConnector allowed_proxies=\"127.0.0.1\" ");
		try
		{
			assertTrue(server.start(), server.output.toString());
			ServerProcess.Response r = ServerProcess.get(HTTPS + "/index.html");
			assertEquals(200, r.status);
			assertEquals("text/html", r.header("Content-Type"));
			assertTrue(r.body.contains("ns-firecat is running"));
			assertEquals(404, ServerProcess.get(HTTPS + "/missing.html").status);
			// the same weblet over both connectors; only HTTPS is a secure connection, and both take
			// the client address from an allowed proxy
			assertEquals("hit /hit/a secure=true url=" + HTTPS + "/hit/a from=10.1.2.3", ServerProcess.get(HTTPS + "/hit/a", "X-Forwarded-For", "10.1.2.3").body);
			assertEquals("hit /hit/a secure=false url=" + ServerProcess.BASE + "/hit/a from=10.1.2.3", ServerProcess.get("/hit/a", "X-Forwarded-For", "10.1.2.3").body);
			// a reload waits for a worker that reads a kept HTTPS connection, then goes on, each time
			for (int i = 0; i < 5; i++)
			{
				// The socket comes from the factory set by trustAll. reloadWhileKept sends a GET
				// on it and reads the headers before asking for the reload, and the try block
				// closes the socket after each round.
				try (Socket kept = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("127.0.0.1", ServerProcess.SSL_PORT))
				{
					assertTrue(server.reloadWhileKept(kept), "reload " + i + " has no answer");
				}
			}
		}
		finally
		{
			// Exit code 0 is required even when an assertion above failed.
			assertEquals(0, server.stop());
		}
	}

	@Test
	void wrongKeystorePasswordFailsStartup() throws Exception
	{
		ServerProcess server = httpsServer("not-the-password");
		try
		{
			// "not-the-password" is given to the connector, but the keystore was made with
			// "changeit".
			assertFalse(server.start());
		}
		finally
		{
			server.stop();
		}
		// These checks come after stop(), which joins the output reader, so the whole server
		// output is in place by then.
		assertTrue(server.output.indexOf("STARTUP_FAILED") >= 0, server.output.toString());
		assertTrue(server.output.indexOf("password was incorrect") >= 0, server.output.toString());
	}
}
