/*
 * Builds a set of named beans from Properties and drives their lifecycle. The constructor first
 * creates every bean from keys ending in .class, then applies the remaining keys as setter calls,
 * then fills @Inject fields. start runs all @Init methods, then all @Start ones, and stop runs
 * @Stop. Beans are kept in a TreeMap, so each phase visits them in name order. main loads the file
 * named by its first argument as UTF-8 and registers a shutdown hook that stops the engine.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.inject.Inject;

import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

public class TdEngine {
	private final ILog logger = new TdLogger(System.out);
	private final Map<String, Object> beans = new TreeMap<String, Object>();

	public TdEngine(Properties conf) throws Exception {
		for (String key : conf.stringPropertyNames())
			if (key.endsWith(".class"))
				beans.put(key.substring(0, key.length() - 6),
						Class.forName(conf.getProperty(key).trim()).getConstructor().newInstance());
		// A second pass, so a setter value may name any bean regardless of property order.
		for (String key : conf.stringPropertyNames())
			if (!key.endsWith(".class"))
				setProperty(key, conf.getProperty(key).trim());
		for (Object bean : beans.values())
			for (Class c = bean.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.isAnnotationPresent(Inject.class)) {
						f.setAccessible(true);
						// An @Inject field gets this engine if its type accepts it, otherwise the
						// engine's logger.
						f.set(bean, f.getType().isInstance(this) ? this : logger);
					}
	}

	private void setProperty(String key, String value) throws Exception {
		int dot = key.indexOf('.');
		Object bean = beans.get(key.substring(0, dot));
		// Key "pos.localPort" yields bean "pos" and setter "setLocalPort".
		String setter = "set" + Character.toUpperCase(key.charAt(dot + 1)) + key.substring(dot + 2);
		if (bean != null)
			for (Method m : bean.getClass().getMethods())
				if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
					Class type = m.getParameterTypes()[0];
					// A String parameter takes the text, an int parameter its parsed number, and
					// any other type the bean named by the value.
					m.invoke(bean, type == String.class ? value : type == int.class ? Integer.valueOf(value) : beans.get(value));
					return;
				}
		throw new IllegalArgumentException("未知的配置项:" + key);
	}

	public Object getBean(String name) {
		return beans.get(name);
	}

	public void start() {
		invoke(Init.class);
		invoke(Start.class);
		logger.info("引擎启动完成,共%d个组件!", beans.size());
	}

	public void stop() {
		invoke(Stop.class);
		logger.info("引擎已停止!");
	}

	/**
	 * An exception thrown by a phase method is rethrown unwrapped, which stops the phase at that
	 * bean.
	 */
	private void invoke(Class<? extends Annotation> phase) {
		for (Object bean : beans.values())
			for (Method m : bean.getClass().getMethods())
				if (m.isAnnotationPresent(phase)) {
					try {
						m.invoke(bean);
					} catch (InvocationTargetException e) {
						throw Throwables.propagate(e.getCause());
					} catch (IllegalAccessException e) {
						throw Throwables.propagate(e);
					}
				}
	}

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(args[0]), "UTF-8")) {
			conf.load(in);
		}
		final TdEngine engine = new TdEngine(conf);
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				engine.stop();
			}
		});
		try {
			engine.start();
		} catch (RuntimeException e) {
			engine.logger.error(e, "引擎启动失败!");
			System.exit(1);
		}
	}
}
