package MITI.util.reflect;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reflection helpers.
 */
public class ReflectUtil {

	/**
	 * Opens the connection to a resource of the class, or returns null when the class has none of
	 * that name.
	 */
	public static URLConnection getUrlConnection(Class<?> klass, String resourceName) throws IOException {
		URL url = klass.getResource(resourceName);
		return url != null ? url.openConnection() : null;
	}
}
