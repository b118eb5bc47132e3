/*
 * Callback that TdTcpEndpoint hands each accepted socket to, on its listener thread.
 */
package mirevel.comm.tcp;

import java.net.Socket;

public interface ISocketHandler {
	void process(Socket socket);
}
