/*
 * Half-closes the context's Socket, signaling end of output to the peer while its input stays
 * readable.
 */
package mirevel.comm.io;

import java.net.Socket;

import javax.inject.Named;

import mirevel.context.Context;

public class SocketAtc {
	@Named("SendSocketEOF")
	public static int SendSocketEOF() throws Exception {
		Socket socket = (Socket) Context.peekInstance(Socket.class);
		socket.shutdownOutput();
		return 0;
	}
}
