/*
 * Stand-in for the WebView bridge that backs the GWT Elemental interfaces with JavaFX's
 * WebView. No registry serves such a library, so this small replacement covers only the calls the
 * project makes: Java dynamic proxies over netscape.javascript.JSObject, one context per window.
 */
package elemental.javafx.util;

import elemental.events.EventListener;
import elemental.events.EventRemover;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import netscape.javascript.JSObject;

public class GwtFxBridge
{
	static final String[] PACKAGES = { "elemental.html.", "elemental.dom.", "elemental.events.", "elemental.css." };
	static final Map<String, Class<?>[]> interfacesForJsClass = new ConcurrentHashMap<>();
	static final Map<String, Boolean> isJsFunction = new ConcurrentHashMap<>();
	/**
	 * The page holds Java objects only weakly, so every window's context, and through it the
	 * listeners and screens of that window, stays reachable from here.
	 */
	static final Set<Context> contexts = ConcurrentHashMap.newKeySet();

	/**
	 * Wraps the JavaScript object (normally the window) in a proxy of its Elemental type.
	 */
	public static Object wrapJs(Object js)
	{
		return new Context((JSObject)js).wrap(js, Object.class);
	}

	/**
	 * Helper functions made with one window's eval, and the Java callbacks that window's
	 * JavaScript still holds.
	 */
	static class Context
	{
		final JSObject classOf;
		final JSObject typeOfMember;
		final JSObject makeFunction;
		final Set<Callback> liveCallbacks = Collections.synchronizedSet(new HashSet<>());

		Context(JSObject win)
		{
			classOf = (JSObject)win.eval("(function(o) { return Object.prototype.toString.call(o).slice(8, -1); })");
			typeOfMember = (JSObject)win.eval("(function(o, n) { return typeof o[n]; })");
			makeFunction = (JSObject)win.eval("(function(h) { return function(a) { return h.invoke(a); }; })");
			contexts.add(this);
		}

		Object wrap(Object value, Class<?> type)
		{
			if ("undefined".equals(value))
				value = null;
			if (type == void.class)
				return null;
			if (type == int.class || type == short.class || type == long.class || type == double.class || type == float.class)
			{
				double num = value instanceof Number ? ((Number)value).doubleValue() : value instanceof Boolean && (Boolean)value ? 1 : 0;
				if (type == int.class) return (int)num;
				if (type == short.class) return (short)num;
				if (type == long.class) return (long)num;
				if (type == float.class) return (float)num;
				return num;
			}
			if (type == boolean.class)
				return value instanceof Boolean ? value : value instanceof Number && ((Number)value).doubleValue() != 0;
			if (value == null)
				return null;
			if (type == String.class)
				return value.toString();
			if (!(value instanceof JSObject))
				return value;
			JSObject js = (JSObject)value;
			String jsClass = (String)classOf.call("call", null, js);
			Set<Class<?>> interfaces = new LinkedHashSet<>();
			if (type.isInterface())
				interfaces.add(type);
			Collections.addAll(interfaces, interfacesForJsClass.computeIfAbsent(jsClass, GwtFxBridge::interfacesFor));
			return Proxy.newProxyInstance(GwtFxBridge.class.getClassLoader(), interfaces.toArray(new Class<?>[0]),
					new JsHandler(this, js, jsClass));
		}

		Object unwrap(Object value, boolean oneShot)
		{
			if (value == null || value instanceof String || value instanceof Boolean || value instanceof JSObject)
				return value;
			if (value instanceof Number)
				return ((Number)value).doubleValue();
			if (Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof JsHandler)
				return ((JsHandler)Proxy.getInvocationHandler(value)).js;
			return new Callback(this, value, oneShot).function;
		}
	}

	/**
	 * The Elemental interfaces for a JavaScript class name such as HTMLDivElement or PointerEvent.
	 */
	static Class<?>[] interfacesFor(String jsClass)
	{
		Set<Class<?>> interfaces = new LinkedHashSet<>();
		String[] names = jsClass.startsWith("HTML") ? new String[] { jsClass.substring(4), jsClass } : new String[] { jsClass };
		search:
		for (String name : names)
		{
			for (String pkg : PACKAGES)
			{
				try
				{
					Class<?> c = Class.forName(pkg + name);
					if (!c.isInterface()) continue;
					interfaces.add(c);
					break search;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		// Clicks arrive as PointerEvents, which Elemental doesn't name, and the code casts
		// events to the kind it listens for
		if (jsClass.endsWith("Event"))
			Collections.addAll(interfaces, elemental.events.MouseEvent.class, elemental.events.TouchEvent.class, elemental.events.UIEvent.class);
		if (jsClass.startsWith("HTML") && jsClass.endsWith("Element"))
			interfaces.add(elemental.dom.Element.class);
		if (jsClass.endsWith("Array"))
			interfaces.add(elemental.util.SettableInt.class);
		return interfaces.toArray(new Class<?>[0]);
	}

	static class JsHandler implements InvocationHandler
	{
		final Context context;
		final JSObject js;
		final String jsClass;

		JsHandler(Context context, JSObject js, String jsClass)
		{
			this.context = context;
			this.js = js;
			this.jsClass = jsClass;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			int numArgs = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class)
			{
				if (name.equals("equals"))
					return args[0] != null && Proxy.isProxyClass(args[0].getClass())
							&& Proxy.getInvocationHandler(args[0]) instanceof JsHandler
							&& ((JsHandler)Proxy.getInvocationHandler(args[0])).js.equals(js);
				if (name.equals("hashCode"))
					return js.hashCode();
				return "[" + jsClass + "]";
			}
			if (name.equals("addEventListener") && numArgs >= 2)
				return addEventListener((String)args[0], (EventListener)args[1], numArgs > 2 && (Boolean)args[2]);
			if (name.equals("intAt") && numArgs == 1)
				return context.wrap(js.getSlot((Integer)args[0]), method.getReturnType());
			if (name.equals("setAt") && numArgs == 2)
			{
				js.setSlot((Integer)args[0], args[1]);
				return null;
			}
			if (isFunction(name))
			{
				Object[] jsArgs = new Object[numArgs];
				for (int n = 0; n < numArgs; n++)
					jsArgs[n] = context.unwrap(args[n], true);
				return context.wrap(js.call(name, jsArgs), method.getReturnType());
			}
			if (name.startsWith("create") && name.endsWith("Element") && numArgs == 0)
				return context.wrap(js.call("createElement", name.substring(6, name.length() - 7).toLowerCase()), method.getReturnType());
			if (numArgs == 0 && name.startsWith("clear"))
			{
				js.setMember(property(name, 5), "");
				return null;
			}
			if (numArgs == 0)
			{
				String property = name.startsWith("get") ? property(name, 3) : name.startsWith("is") ? property(name, 2) : name;
				return context.wrap(js.getMember(property), method.getReturnType());
			}
			if (name.startsWith("set") && numArgs == 1)
			{
				js.setMember(property(name, 3), context.unwrap(args[0], false));
				return null;
			}
			if (name.startsWith("set") && numArgs == 2 && args[0] instanceof Number && args[1] instanceof String)
			{
				js.setMember(property(name, 3), numberText((Number)args[0]) + args[1]);
				return null;
			}
			throw new UnsupportedOperationException(jsClass + "." + name);
		}

		boolean isFunction(String name)
		{
			return isJsFunction.computeIfAbsent(jsClass + "." + name,
					key -> "function".equals(context.typeOfMember.call("call", null, js, name)));
		}

		EventRemover addEventListener(final String type, EventListener listener, final boolean capture)
		{
			final Callback callback = new Callback(context, listener, false);
			js.call("addEventListener", type, callback.function, capture);
			return new EventRemover() {
				@Override
				public void remove()
				{
					js.call("removeEventListener", type, callback.function, capture);
					context.liveCallbacks.remove(callback);
				}
			};
		}
	}

	static String property(String methodName, int prefixLength)
	{
		String property = methodName.substring(prefixLength);
		return Character.toLowerCase(property.charAt(0)) + property.substring(1);
	}

	static String numberText(Number num)
	{
		double d = num.doubleValue();
		return d == Math.rint(d) ? Long.toString((long)d) : Double.toString(d);
	}

	/**
	 * A Java callback (an EventListener, a TimeoutHandler, ...) as a JavaScript function. It
	 * stays strongly held while JavaScript may call it: until its listener is removed, or, for a
	 * one-shot callback such as a timeout, until it has run.
	 */
	public static class Callback
	{
		final Context context;
		final Object target;
		final Method method;
		final boolean oneShot;
		final JSObject function;

		Callback(Context context, Object target, boolean oneShot)
		{
			this.context = context;
			this.target = target;
			this.oneShot = oneShot;
			this.method = singleMethod(target.getClass());
			this.function = (JSObject)context.makeFunction.call("call", null, this);
			context.liveCallbacks.add(this);
		}

		static Method singleMethod(Class<?> c)
		{
			for (Class<?> type = c; type != null; type = type.getSuperclass())
			{
				for (Class<?> iface : type.getInterfaces())
				{
					for (Method m : iface.getMethods())
					{
						if (Modifier.isAbstract(m.getModifiers()))
							return m;
					}
				}
			}
			throw new IllegalArgumentException("Not a callback: " + c);
		}

		public Object invoke(Object arg)
		{
			if (oneShot)
				context.liveCallbacks.remove(this);
			Object[] args = new Object[method.getParameterCount()];
			if (args.length > 0)
				args[0] = context.wrap(arg, method.getParameterTypes()[0]);
			try
			{
				return method.invoke(target, args);
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
				if (e.getCause() instanceof Error) throw (Error)e.getCause();
				throw new RuntimeException(e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
