/*
 * Adds a HostAlias ahead of the first Weppli whose name the expected message says is already
 * taken, and expects startup to fail with that message.
 */
package jp.norsavia.firecat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A HostAlias must name no host or alias already mapped. */
class HostAliasTest
{
	@Test
	void takenAliasFailsStartup() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.edit("conf/motor.xml", "<Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">",
			"<HostAlias idt_alias_hostname=\"www.second.localhost\"/><Weppli idt_web_context_path=\"/\" base_path=\"WWWROOT/\">");
		try
		{
			assertFalse(server.start());
			assertTrue(server.output.indexOf("alias_hostname is already taken: www.second.localhost") >= 0, server.output.toString());
		}
		finally
		{
			// The exit value is not checked here because startup failed.
			server.stop();
		}
	}
}
