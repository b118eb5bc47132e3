/*
 * A bean that runs a configured sequence of steps and returns the last step's result. At @Init
 * each whitespace-separated step becomes a Callable: either a Callable bean with exactly that
 * name, or a public static @Named method of one of the atcs classes whose name matches the step's
 * word, bound to arguments written as Name(key=value,...). Arguments are bound once at init, so
 * every call reuses the same values.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import mirevel.annotations.Init;
import mirevel.annotations.Optional;

public class TdFlow implements Callable {
	/**
	 * Group 1 is the step name and group 2 the text inside the parentheses, absent without them:
	 * "BeginXml(Source=in)" gives "BeginXml" and "Source=in".
	 */
	private static final Pattern STEP = Pattern.compile("(\\w+)(?:\\((.*)\\))?");
	private final List<Class> atcs = new ArrayList<Class>();
	private final List<Callable> calls = new ArrayList<Callable>();
	private String steps = "";
	@Inject
	private TdEngine engine;

	@Init
	public void init() {
		for (String step : steps.split("\\s+"))
			if (!step.isEmpty())
				calls.add(resolve(step));
	}

	private Callable resolve(String step) {
		Object bean = engine.getBean(step);
		if (bean instanceof Callable)
			return (Callable) bean;
		Matcher m = STEP.matcher(step);
		if (m.matches())
			for (Class atc : atcs)
				for (Method method : atc.getMethods())
					if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(Named.class)
							&& method.getAnnotation(Named.class).value().equals(m.group(1)))
						return bind(step, method, m.group(2));
		throw new IllegalArgumentException("未知的流程步骤:" + step);
	}

	private Callable bind(String step, final Method method, String args) {
		Map<String, String> values = new HashMap<String, String>();
		if (args != null)
			for (String arg : args.split(",")) {
				String[] pair = arg.split("=", 2);
				// A bare key with no '=' maps to null, which counts as missing unless the
				// parameter is @Optional.
				values.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : null);
			}
		Parameter[] params = method.getParameters();
		final Object[] bound = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			// Each parameter is matched to an argument by its @Named value.
			String name = params[i].getAnnotation(Named.class).value();
			bound[i] = values.get(name);
			if (bound[i] == null && !params[i].isAnnotationPresent(Optional.class))
				throw new IllegalArgumentException(String.format("流程步骤%s缺少参数%s!", step, name));
		}
		return new Callable() {

			@Override
			public Object call() throws Exception {
				try {
					return method.invoke(null, bound);
				} catch (InvocationTargetException e) {
					// Throws the method's own Exception or Error directly; only other Throwable
					// kinds stay wrapped.
					Throwables.propagateIfPossible(e.getCause(), Exception.class);
					throw e;
				}
			}
		};
	}

	@Override
	public Object call() throws Exception {
		Object result = null;
		for (Callable step : calls)
			result = step.call();
		return result;
	}

	public void setSteps(String steps) {
		this.steps = steps;
	}

	public void setAtcs(String names) throws ClassNotFoundException {
		for (String name : names.split("\\s+"))
			atcs.add(Class.forName(name));
	}
}
