/*
 * Thin wrapper over a msgpack-rpc Client that creates typed proxies and closes the client.
 */
package mirevel.rpc.msgpack;

import org.msgpack.rpc.Client;

public class MsgPackClient {
	private final Client client;

	public MsgPackClient(Client client) {
		this.client = client;
	}

	public Object proxy(Class type) {
		return client.proxy(type);
	}

	public void close() {
		client.close();
	}
}
