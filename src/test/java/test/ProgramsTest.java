/*
 * Runs console programs' main methods with System.in fed from fixed lines and System.out captured
 * in memory, then asserts on the captured text. The StandIn instance is built once, before any
 * test, and supplies the ini path and certificate file passed as each main's arguments. Every test
 * goes through run, which swaps the streams and always puts them back.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import support.StandIn;

/** The console programs' mains against the stand-in, their output read back. */
public class ProgramsTest {

	static StandIn standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn(1);
	}

	interface Main {
		void run() throws Exception;
	}

	/** Runs a main with the given lines typed on its input, one line per read as a terminal gives them. */
	static String run(Main main, final String... lines) throws Exception {
		// The original streams are kept so the finally block can restore them; otherwise later
		// tests would print into this buffer and read from an exhausted feed.
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setIn(new InputStream() {
			int line = 0, pos = 0;

			// Hands out the current line's bytes plus a newline, then moves to the next line; for
			// lines "13", "10" it yields '1', '3', '\n', '1', '0', '\n', then -1.
			public int read() {
				if (line == lines.length)
					return -1;
				byte[] l = (lines[line] + "\n").getBytes();
				int c = l[pos++];
				if (pos == l.length) {
					line++;
					pos = 0;
				}
				return c;
			}

			// Stops at the end of a line, so a reader asking for 8192 bytes gets only "13\n" and
			// cannot read ahead into answers meant for later prompts.
			public int read(byte[] b, int off, int len) {
				int n = 0;
				int before = line;
				while (n < len && line == before) {
					int c = read();
					// Bytes already copied are still returned at end of input; -1 comes only when
					// nothing was read.
					if (c < 0)
						return n == 0 ? -1 : n;
					b[off + n++] = (byte) c;
				}
				return n;
			}
		});
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return buf.toString();
	}

	@Test
	public void test2MenuChoices() throws Exception {
		String out = run(() -> test_2.main(new String[] { standIn.ini, standIn.certFile }), "13", "10", "17", "0");
		assertTrue(out, out.contains("Connect_OK!"));
		assertTrue(out, out.contains("evp_decode OK:OK\n"));
		assertTrue(out, out.contains("12345678123456781234567812345678\n"));
		assertTrue(out, out.contains("raw_verifyAddTime OK:OK\n"));
		assertTrue(out, out.contains("raw_signature OK:OK\n"));
		assertTrue(out, !out.contains("error"));
	}

	@Test
	public void signUnitTestDecodesTheEnvelope() throws Exception {
		String out = run(() -> Sign_UnitTest.main(new String[] { standIn.ini, standIn.certFile }));
		String[] lines = out.split("\n");
		assertEquals("evp_encode.getErrCode() = 0", lines[0]);
		assertEquals("evp_decode.getErrCode() = 0", lines[1]);
		assertEquals(StandIn.SUBJECT, lines[4]);
		assertEquals(StandIn.SUBJECT, lines[5]);
		assertEquals("313233343536", lines[6]);
	}

	@Test
	public void detachVerifySixtyFiveThreads() throws Exception {
		String out = run(() -> detach_verify.main(new String[] { standIn.ini }));
		// The limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence
		// even when the output ends with the marker.
		assertEquals(out, 65, out.split("detached_sign OK:OK\n", -1).length - 1);
		assertTrue(out, out.contains("Current Test ThreadNum=65, loop=1"));
	}
}
