/*
 * Logging input stream that records the bytes it received as uppercase hexadecimal instead of as
 * text.
 */
package mirevel.comm.io;

import java.io.InputStream;

import mirevel.log.ILog;
import mirevel.util.TdByteBuffer;

public class TdHexLogInputStream extends TdLogInputStream {

	public TdHexLogInputStream(ILog logger, InputStream in) {
		super(logger, in);
	}

	public TdHexLogInputStream(ILog logger, InputStream in, String prefix) {
		super(logger, in, prefix);
	}

	/**
	 * Each byte becomes exactly two characters, e.g. bytes 0x0A 0xFF give "0AFF", so the builder
	 * is sized at twice the cached length.
	 */
	protected CharSequence formatMsg(TdByteBuffer cache) {
		StringBuilder sb = new StringBuilder(cache.length() * 2);
		byte[] msg = cache.getBytes();
		for (byte b : msg) {
			sb.append(String.format("%02X", b));
		}
		return sb;
	}
}
