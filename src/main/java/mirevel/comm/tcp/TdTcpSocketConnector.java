/*
 * Opens a new TCP connection for every call, pushes the socket's input and output streams and the
 * socket itself onto the context, runs the target, and then pops them and closes the socket. No
 * connection is reused between calls. SocketAtc's SendSocketEOF relies on the Socket pushed here.
 */
package mirevel.comm.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import mirevel.context.Context;
import mirevel.interceptor.Interceptor;
import mirevel.log.ILog;

public class TdTcpSocketConnector implements Interceptor {
	private String host;
	private int port;
	/**
	 * Seconds, applied to both connecting and reading; 0 or less means no timeout is set.
	 */
	private int timeOut = 30;

	@Inject
	private ILog logger;

	private Callable target;

	@Override
	public Object call() throws Exception {
		// If connecting fails, nothing has been pushed yet and the exception reaches the caller
		// directly.
		Socket socket = createSocket(host, port);
		Context.pushInstance(InputStream.class, socket.getInputStream());
		Context.pushInstance(OutputStream.class, socket.getOutputStream());
		Context.pushInstance(Socket.class, socket);

		try {
			return target.call();
		} finally {
			// Popping in finally keeps the context balanced even when the target throws, and the
			// socket is closed afterwards with close errors only logged.
			Context.popInstance(InputStream.class);
			Context.popInstance(OutputStream.class);
			Context.popInstance(Socket.class);
			try {
				socket.close();
			} catch (Exception e) {
				logger.ignore(e);
			}
		}
	}

	private Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		Socket s = new Socket();
		// The value is converted to milliseconds, e.g. 30 seconds becomes 30000 ms.
		if (timeOut > 0)
			s.connect(new InetSocketAddress(host, port), timeOut * 1000);
		else
			s.connect(new InetSocketAddress(host, port));
		// With the same setting, a blocking read that waits longer than 30000 ms throws a
		// SocketTimeoutException into the target.
		if (timeOut > 0)
			s.setSoTimeout(timeOut * 1000);
		// Disables Nagle's algorithm so small writes are sent at once.
		s.setTcpNoDelay(true);
		return s;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public void setTarget(Callable target) {
		this.target = target;
	}

	@Override
	public ILog getLogger() {
		return logger;
	}

	@Override
	public void setLogger(ILog logger) {
		this.logger = logger;
	}

	@Override
	public Callable getTarget() {
		return target;
	}
}
