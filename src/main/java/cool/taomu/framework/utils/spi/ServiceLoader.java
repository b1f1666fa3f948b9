/*
 * Finds implementations of a service interface through META-INF/services files. The constructor
 * reads those files once per interface and caches the class list. get picks a class by @Alias
 * value or simple name, and first takes the first listed class. create then either returns the
 * single shared instance of that class or builds a new one from the constructor arguments.
 */
package cool.taomu.framework.utils.spi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 读取 META-INF/services/{接口名} 中列出的实现类（每个接口只读一次）。实现类只在 get 或 first 时创建；
 * 无构造参数时每个类只创建一个实例，之后的每次加载都取回同一个对象。
 */
public class ServiceLoader<S> {

	/**
	 * This map is shared by all services and keyed by implementation class, so a class listed
	 * under two interfaces yields one object for both.
	 */
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	/**
	 * The classes listed for each service, read once; MQTTHandler loads IRequest for every packet.
	 */
	private static final Map<Class<?>, List<Class<?>>> listed = new ConcurrentHashMap<>();

	private final List<Class<?>> classes;

	private final Object[] args;

	private ServiceLoader(Class<S> service, Object[] args) {
		this.args = args;
		// The list is cached per interface, so service files added to the class path later are
		// never read.
		this.classes = listed.computeIfAbsent(service, ServiceLoader::read);
	}

	private static List<Class<?>> read(Class<?> service) {
		try {
			List<Class<?>> classes = new ArrayList<>();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> urls = loader.getResources("META-INF/services/" + service.getName());
			while (urls.hasMoreElements()) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Drops everything from # onward and trims, so a.B # note becomes a.B;
						// blank and comment-only lines are skipped.
						String name = line.replaceAll("#.*", "").trim();
						if (!name.isEmpty()) {
							// Passing false defers class initialization until an instance is made.
							// A name listed twice appears twice in the list, and get returns the
							// first match.
							classes.add(Class.forName(name, false, loader));
						}
					}
				}
			}
			return classes;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public static <S> ServiceLoader<S> load(Class<S> service) {
		return new ServiceLoader<S>(service, new Object[0]);
	}

	/**
	 * The implementation is created with these constructor arguments, anew for each get or first.
	 */
	public static <S> ServiceLoader<S> load(Class<S> service, Object... args) {
		return new ServiceLoader<S>(service, args);
	}

	/**
	 * The implementation whose @Alias value is name, or else whose simple class name is; null if
	 * none is.
	 */
	public S get(String name) {
		for (Class<?> clazz : classes) {
			Alias alias = clazz.getAnnotation(Alias.class);
			if ((alias != null && alias.value().equals(name)) || clazz.getSimpleName().equals(name)) {
				return create(clazz);
			}
		}
		return null;
	}

	public S first() {
		return classes.isEmpty() ? null : create(classes.get(0));
	}

	@SuppressWarnings("unchecked")
	private S create(Class<?> clazz) {
		if (args.length == 0) {
			// computeIfAbsent makes only one object per class, even when callers race.
			return (S) instances.computeIfAbsent(clazz, c -> newInstance(c));
		}
		return (S) newInstance(clazz);
	}

	private Object newInstance(Class<?> clazz) {
		try {
			// Takes the first public constructor whose parameters accept each argument by
			// isInstance. Primitive parameters and null arguments never fit. When several
			// constructors fit, the choice follows the order of getConstructors, which is not
			// specified.
			for (Constructor<?> constructor : clazz.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				boolean fits = types.length == args.length;
				for (int i = 0; fits && i < types.length; i++) {
					fits = types[i].isInstance(args[i]);
				}
				if (fits) {
					return constructor.newInstance(args);
				}
			}
			throw new NoSuchMethodException(clazz.getName() + " has no constructor for the given arguments");
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
