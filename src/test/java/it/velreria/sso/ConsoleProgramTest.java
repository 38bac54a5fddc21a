/*
 * Runs the console program Test.main against an SsoServer built from sso.xml and checks what it
 * prints to System.out.
 */
package it.velreria.sso;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;

import oauth2.SsoServer;

public class ConsoleProgramTest {

	@org.junit.Test
	public void logsInAndEnds() throws Throwable {
		SsoServer server = new SsoServer(StandIn.sso());
		try {
			server.start();
		} catch (BindException e) {
			server = null; // the stand-in of the README is running at the port of sso.xml
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured in UTF-8, and System.out is restored in finally, so a failing run
		// does not leave later tests writing into the buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(out);
			if (server != null) server.stop();
		}
		String text = printed.toString("UTF-8");
		// (?s) lets .* cross lines. The text must end with the user-info line, then "End." and a
		// newline.
		assertTrue(text, text.matches("(?s).*- access_token: \\S+\n- organization: velreria\n.*Recupero delle user info\nEnd\\.\n"));
	}
}
