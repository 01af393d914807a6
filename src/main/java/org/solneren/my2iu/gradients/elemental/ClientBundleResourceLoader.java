package org.solneren.my2iu.gradients.elemental;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a ClientBundle of text resources on the JVM. Each method returns a TextResource holding
 * the UTF-8 file named by its @Source, read from the classpath beside the interface.
 */
@GwtIncompatible
public class ClientBundleResourceLoader
{
	public static <T extends ClientBundle> T create(final Class<T> bundle)
	{
		return bundle.cast(Proxy.newProxyInstance(bundle.getClassLoader(), new Class<?>[] { bundle },
				new InvocationHandler() {
					// Screens ask for their HTML on every redraw, so each file is read once
					Map<Method, TextResource> resources = new ConcurrentHashMap<>();

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception
					{
						// equals, hashCode and toString are answered by this handler
						if (method.getDeclaringClass() == Object.class)
							return method.invoke(this, args);
						return resources.computeIfAbsent(method, m -> readText(bundle, m));
					}
				}));
	}

	private static TextResource readText(Class<?> bundle, final Method method)
	{
		String source = method.getAnnotation(ClientBundle.Source.class).value()[0];
		try (InputStream in = bundle.getResourceAsStream(source))
		{
			if (in == null)
				throw new IllegalArgumentException("Missing resource " + source);
			final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new TextResource() {
				@Override
				public String getText()
				{
					return text;
				}

				@Override
				public String getName()
				{
					return method.getName();
				}
			};
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
