/*
 * Static helpers that read all bytes from, or write bytes to, the InputStream and OutputStream on
 * top of the current thread's Context stacks. write wraps an IOException in TdWrapException.
 */
package mirevel.engine.context;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mirevel.context.Context;
import mirevel.exception.TdWrapException;

public class BS {

	public static byte[] readAll() throws IOException {
		return ByteStreams.toByteArray((InputStream) Context.peekInstance(InputStream.class));
	}

	public static void write(byte[] data) {
		try {
			((OutputStream) Context.peekInstance(OutputStream.class)).write(data);
		} catch (IOException e) {
			throw TdWrapException.wrap(e);
		}
	}
}
