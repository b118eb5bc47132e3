/*
 * Tests that the logging stream wrappers pass data through unchanged and log it exactly once even
 * when closed twice: output as text with its channel tag, input as hex.
 */
package mirevel.comm.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import mirevel.log.TdLogger;

public class LogStreamTest {
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final TdLogger logger = new TdLogger(new PrintStream(log, true));

	/**
	 * Each entry is one println line, so splitting on newlines counts entries.
	 */
	private String[] lines() throws Exception {
		return log.toString("UTF-8").split("\n");
	}

	@Test
	public void outputPassesThroughAndIsLoggedOnceAsText() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		TdLogOutputStream out = new TdLogOutputStream(logger, sink, "POS");
		out.write('h');
		out.write("ello".getBytes());
		out.close();
		out.close();
		assertArrayEquals("hello".getBytes(), sink.toByteArray());
		assertEquals(1, lines().length);
		// Five bytes written in two calls still appear as one entry with length 5.
		assertTrue(lines()[0], lines()[0].endsWith("[POS]接收报文数据:[5][hello]"));
	}

	@Test
	public void inputPassesThroughAndIsLoggedOnceAsHex() throws Exception {
		InputStream in = new TdHexLogInputStream(logger, new ByteArrayInputStream("hi!".getBytes()));
		assertEquals('h', in.read());
		assertArrayEquals("i!".getBytes(), ByteStreams.toByteArray(in));
		in.close();
		in.close();
		assertEquals(1, lines().length);
		// The bytes 'h', 'i', '!' are 0x68, 0x69 and 0x21, so the hex dump reads 686921.
		assertTrue(lines()[0], lines()[0].endsWith("]接收报文数据:[3][686921]"));
	}
}
