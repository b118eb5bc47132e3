/*
 * Listens on one TCP port and passes each accepted socket to an ISocketHandler on one dedicated
 * thread. Port, log and handler must be set before startEndpoint, which binds on the calling
 * thread so a bind failure is thrown there as TdWrapException. stopEndpoint closes the server
 * socket, which makes the pending accept fail and ends the loop.
 */
package mirevel.comm.tcp;

import java.io.IOException;
import java.net.ServerSocket;

import mirevel.exception.TdWrapException;
import mirevel.log.ILog;

public class TdTcpEndpoint {
	private int localPort;
	private ILog log;
	private ISocketHandler handler;
	private volatile ServerSocket server;

	public void startEndpoint() {
		try {
			server = new ServerSocket(localPort);
		} catch (IOException e) {
			throw TdWrapException.wrap(e);
		}
		log.info("开始监听端口%d!", localPort);
		final ServerSocket ss = server;
		new Thread("TcpEndpoint-" + localPort) {

			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						handler.process(ss.accept());
					} catch (Exception e) {
						// After a close, a failing accept is the normal way out of the loop, so it
						// is not logged.
						if (!ss.isClosed())
							log.error(e, "端口%d处理连接失败!", localPort);
					}
				}
				log.info("停止监听端口%d!", localPort);
			}
		}.start();
	}

	public void stopEndpoint() {
		if (server != null)
			log.closeQuietly(server);
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setLog(ILog log) {
		this.log = log;
	}

	public void setHandler(ISocketHandler handler) {
		this.handler = handler;
	}
}
