/*
 * Passes reads through to the wrapped stream and copies every byte actually read into a buffer,
 * then on close writes one INFO log entry with the byte count and the formatted content. The entry
 * carries the time the stream was created, not the close time. Subclasses change only formatMsg to
 * alter how the bytes appear.
 */
package mirevel.comm.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

public class TdLogInputStream extends FilterInputStream {

	protected final ILog logger;
	protected final TdByteBuffer cache;
	protected boolean open = true;
	protected String prefix = null;
	/**
	 * Taken at construction and passed to the logger, so the entry is stamped with when reading
	 * began.
	 */
	protected final long timeStamp;

	public TdLogInputStream(ILog logger, InputStream in) {
		this(logger, in, null);
	}

	public TdLogInputStream(ILog logger, InputStream in, String prefix) {
		super(in);
		this.logger = logger;
		this.prefix = prefix;
		this.cache = new TdByteBuffer(1024);
		this.timeStamp = System.currentTimeMillis();
	}

	@Override
	public int read() throws IOException {
		int res = in.read();
		// The end-of-stream marker -1 is not a data byte and is kept out of the cache.
		if (res != -1)
			cache.append(res);
		return res;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int res = in.read(b, off, len);
		// Only the res bytes actually delivered are cached, which may be fewer than len.
		if (res != -1)
			cache.append(b, off, res);
		return res;
	}

	@Override
	public void close() throws IOException {
		in.close();
		// The wrapped stream is closed first; if that throws, dumpMsg is skipped and nothing is
		// logged.
		dumpMsg();
	}

	public TdByteBuffer getCache() {
		return cache;
	}

	protected void dumpMsg() {
		// The open flag limits the dump to one time even if close is called repeatedly, and the
		// cache is emptied after logging.
		if (open) {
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
}
