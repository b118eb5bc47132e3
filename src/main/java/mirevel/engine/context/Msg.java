/*
 * Holds one message's named values and id per thread. The first access on a thread creates the
 * message, and clear discards it so the next access starts a fresh one with a new id.
 */
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Msg {
	private static final AtomicLong NEXT_ID = new AtomicLong(1);
	private static final ThreadLocal<Msg> CURRENT = new ThreadLocal<Msg>() {

		@Override
		protected Msg initialValue() {
			return new Msg();
		}
	};

	/**
	 * The creation date as year, month and day digits, then a process-wide counter padded to eight
	 * digits; the third message gets a suffix of 00000003.
	 */
	private final String messageId = String.format("%tY%<tm%<td%08d", System.currentTimeMillis(), NEXT_ID.getAndIncrement());
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static String getMessageId() {
		return CURRENT.get().messageId;
	}

	public static Object get(String name) {
		return CURRENT.get().values.get(name);
	}

	public static void set(String name, Object value) {
		CURRENT.get().values.put(name, value);
	}

	public static void clear() {
		CURRENT.remove();
	}
}
