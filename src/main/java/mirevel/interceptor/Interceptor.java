/*
 * A Callable that wraps a target Callable; implementers must provide only setTarget, and the
 * default getters and logger setter throw UnsupportedOperationException.
 */
package mirevel.interceptor;

import java.util.concurrent.Callable;

import mirevel.log.ILog;

public interface Interceptor extends Callable {
	void setTarget(Callable target);

	default Callable getTarget() {
		throw new UnsupportedOperationException();
	}

	default ILog getLogger() {
		throw new UnsupportedOperationException();
	}

	default void setLogger(ILog logger) {
		throw new UnsupportedOperationException();
	}
}
