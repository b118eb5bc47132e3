/*
 * Accepts raw TCP connections through a TdTcpEndpoint and hands each socket to the executor as one
 * task. A task reads a single length-prefixed request, pushes it onto the context as an
 * InputStream together with a logging OutputStream over the socket, runs the target, and then pops
 * the streams and closes the socket. Configuration setters must be called before init and start,
 * since init reads the logger and the task reads executor, target and prelen. If the executor
 * rejects a task, the socket is closed without any reply.
 */
package mirevel.comm.tcp;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Hex;

import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.comm.io.TdLogOutputStream;
import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.endpoint.IEndPoint;
import mirevel.exception.TdWrapException;
import mirevel.log.ILog;

public class TdPosSynListener implements IEndPoint {
	protected final TdTcpEndpoint ep;
	private Callable target;
	private Executor executor;
	/**
	 * Number of header bytes holding the body length, read as one big-endian unsigned number.
	 */
	private int prelen = 2;
	@Inject
	private ILog logger;

	public TdPosSynListener() {
		ep = new TdTcpEndpoint();
	}

	@Init
	public void init() {
		ep.setLog(logger);
		ep.setHandler(new ISocketHandler() {

			@Override
			public void process(Socket socket) {
				try {
					// The endpoint's accept path only schedules work, so a slow target does not
					// block new connections.
					executor.execute(createTask(socket));
				} catch (RejectedExecutionException e) {
					logger.error("渠道忙!拒绝请求%s!", socket.getRemoteSocketAddress());
					closeSocket(socket);
				}
			}
		});
	}

	/**
	 * Each task owns its socket and always closes it in finally, whether the target succeeds or
	 * fails.
	 */
	private Runnable createTask(final Socket socket) {
		return new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				TdLogOutputStream out = null;

				try {
					InetAddress remoteIp = socket.getInetAddress();
					int remotePort = socket.getPort();

					in = socket.getInputStream();
					// Blocks until the full header and body arrive or the peer closes early.
					byte[] inData = readMsg(in);
					logger.info("[%s]收到[%s][%d][%d][%s]", Msg.getMessageId(), remoteIp, remotePort, inData.length,
							new String(inData));

					// The target reads the request from this in-memory copy rather than from the
					// socket, since the bytes have already been consumed.
					Context.pushInstance(InputStream.class, new ByteArrayInputStream(inData));
					// The prefix tags the close-time log entry with the peer's IP and port;
					// whatever the target writes goes straight to the socket.
					out = new TdLogOutputStream(logger, socket.getOutputStream(),
							String.format("IP:%s 端口:%d", remoteIp, remotePort));
					Context.pushInstance(OutputStream.class, out);

					target.call();
					logger.info("[%s]发送[%s][%d]报文[%d][%s]", Msg.getMessageId(), remoteIp, remotePort, inData.length,
							new String(inData));
				} catch (Exception ex) {
					// The failure is rethrown wrapped on the executor thread after the finally
					// block cleans up.
					throw TdWrapException.wrap(ex);
				} finally {
					if (in != null)
						Context.popInstance(InputStream.class);
					if (out != null)
						Context.popInstance(OutputStream.class);
					logger.closeQuietly(in);
					logger.closeQuietly(out);
					closeSocket(socket);
					Msg.clear();
				}
			}
		};
	}

	/**
	 * With prelen 2 and header bytes 0x01 0x2C, the hex text is "012c" and the body length is 300.
	 */
	protected byte[] readMsg(InputStream in) throws IOException {
		byte[] hdrBuff = new byte[prelen];
		ByteStreams.readFully(in, hdrBuff);
		String prestr = new String(Hex.encodeHex(hdrBuff)).trim();
		// With prelen of 4 or more, a header value at or above 0x80000000 does not fit an int and
		// the parse throws.
		int inLen = Integer.parseInt(prestr, 16);
		Log.info("报文长度为[%s][%d]", prestr, inLen);

		// The initial capacity is capped at 8192 so a large declared length does not allocate up
		// front; the buffer grows as data arrives.
		ByteArrayOutputStream msgBuff = new ByteArrayOutputStream(Math.min(inLen, 8192));
		byte[] chunk = new byte[8192];
		int remaining = inLen;
		// A length of 0 skips the loop and returns an empty array.
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// The peer closed before sending the declared number of bytes.
			if (n == -1)
				throw new EOFException();
			msgBuff.write(chunk, 0, n);
			remaining -= n;
		}
		return msgBuff.toByteArray();
	}

	/**
	 * Close failures are only logged, so cleanup never replaces the original outcome.
	 */
	private void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (Throwable e) {
			logger.ignore(e);
		}
	}

	@Start
	public void start() {
		ep.startEndpoint();
	}

	@Stop
	public void stop() {
		ep.stopEndpoint();
	}

	public void setLocalPort(int localPort) {
		ep.setLocalPort(localPort);
	}

	public void setTarget(Callable target) {
		this.target = target;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setPrelen(int prelen) {
		this.prelen = prelen;
	}
}
