/*
 * Writes pass straight through to the wrapped stream and each byte written is also copied into a
 * buffer; close then logs the collected bytes once at INFO, stamped with the creation time and
 * tagged with the optional prefix. Subclasses override formatMsg to change how the bytes are
 * rendered.
 */
package mirevel.comm.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

public class TdLogOutputStream extends FilterOutputStream {
	protected final ILog logger;
	protected final TdByteBuffer cache;
	protected boolean open = true;
	protected String prefix = null;
	protected final long timeStamp;

	public TdLogOutputStream(ILog logger, OutputStream out) {
		this(logger, out, null);
	}

	public TdLogOutputStream(ILog logger, OutputStream out, String prefix) {
		super(out);
		this.logger = logger;
		this.prefix = prefix;
		this.cache = new TdByteBuffer(1024);
		this.timeStamp = System.currentTimeMillis();
	}

	@Override
	public void close() throws IOException {
		// Closing out first means a failing close skips the log entry entirely.
		out.close();
		dumpMsg();
	}

	protected void dumpMsg() {
		if (open) {
			// Clearing the flag before logging keeps a second close from logging the same data
			// again.
			open = false;
			if (prefix == null)
				logger.log(timeStamp, TdLoggerLevel.INFO, "[%s]接收报文数据:[%s][%s]", Msg.getMessageId(), cache.length(),
						formatMsg(cache));
			else
				logger.log(timeStamp, TdLoggerLevel.INFO, "[%s][%s]接收报文数据:[%s][%s]", Msg.getMessageId(), prefix,
						cache.length(), formatMsg(cache));
			cache.clear();
		}
	}

	protected CharSequence formatMsg(TdByteBuffer cache) {
		return cache.toString();
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// The byte is cached only after the write returns, so a write that throws is not logged.
		cache.append(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		cache.append(b, off, len);
	}
}
