/*
 * Checks that BasicAuthenticationTest.main prints a line which, decoded with that class's codec,
 * gives the demo user and password pair.
 */
package pelmerel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BasicAuthenticationMainTest {

	@Test
	public void mainPrintsTheEncodedDemoUserPair() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(printed));
		try {
			BasicAuthenticationTest.main();
		} finally {
			// Restored in finally, so a failing main cannot leave later tests printing into the
			// buffer.
			System.setOut(console);
		}
		assertEquals("demo_user:PASSWORD_PLACEHOLDER",
				new String(BasicAuthenticationTest.codec.decode(printed.toString().trim())));
	}
}
