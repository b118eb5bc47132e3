/*
 * Logging output stream that records the bytes it sent as uppercase hexadecimal, suited to binary
 * payloads.
 */
package mirevel.comm.io;

import java.io.OutputStream;

import mirevel.log.ILog;
import mirevel.util.TdByteBuffer;

public class TdHexLogOutputStream extends TdLogOutputStream {

	public TdHexLogOutputStream(ILog logger, OutputStream out) {
		super(logger, out);
	}

	public TdHexLogOutputStream(ILog logger, OutputStream out, String prefix) {
		super(logger, out, prefix);
	}

	/**
	 * Two hex digits per byte, e.g. 0x00 0x7F 0x80 gives "007F80"; the capacity of length * 2
	 * therefore fits the result exactly.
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
