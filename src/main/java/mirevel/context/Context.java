/*
 * Keeps a stack of instances for each class key, separately per thread, so an outer caller can
 * push a value such as the current stream and inner code can peek it. A stack is created on first
 * use, and pop and peek return null when it is empty.
 */
package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class Context {
	private static final ThreadLocal<Map<Class, Deque<Object>>> STACKS = new ThreadLocal<Map<Class, Deque<Object>>>() {

		@Override
		protected Map<Class, Deque<Object>> initialValue() {
			return new HashMap<Class, Deque<Object>>();
		}
	};

	private static Deque<Object> stack(Class type) {
		Deque<Object> stack = STACKS.get().get(type);
		if (stack == null) {
			stack = new ArrayDeque<Object>();
			STACKS.get().put(type, stack);
		}
		return stack;
	}

	public static void pushInstance(Class type, Object instance) {
		stack(type).push(instance);
	}

	public static Object popInstance(Class type) {
		return stack(type).poll();
	}

	public static Object peekInstance(Class type) {
		return stack(type).peek();
	}
}
