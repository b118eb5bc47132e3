/*
 * Exposes objects over msgpack-rpc: serve registers an implementation for an interface, listen
 * binds the configured port, and close stops the server and then its event loop. The event loop
 * starts as soon as the object is created.
 */
package mirevel.rpc.msgpack;

import java.io.IOException;

import org.msgpack.rpc.Server;
import org.msgpack.rpc.dispatcher.MethodDispatcher;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;

public class MsgPackServer {
	private final EventLoop loop = EventLoop.start();
	private final Server server = new Server(loop);
	private int port;

	public void setPort(int port) {
		this.port = port;
	}

	public void serve(Class iface, Object impl) {
		server.serve(new MethodDispatcher(new Reflect(loop.getMessagePack()), impl, iface));
	}

	public void listen() throws IOException {
		server.listen(port);
	}

	public void close() {
		server.close();
		loop.shutdown();
	}
}
