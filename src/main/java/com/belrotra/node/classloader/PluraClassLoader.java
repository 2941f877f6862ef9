/*
 * Reads every class entry of the flagged jars into memory when built, keyed by binary name, and
 * defines a class from those bytes only once parent delegation in loadClass has failed and
 * findClass is reached.
 */
package com.belrotra.node.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Holds the classes of each jar whose load flag is true and defines them when asked for, after
 * the parent class loader.
 */
public class PluraClassLoader extends ClassLoader {

	private final Map<String, byte[]> classes = new HashMap<String, byte[]>();

	public PluraClassLoader(URL[] urls, Boolean[] load) throws IOException {
		for (int i = 0; i < urls.length; i++) {
			if (load[i]) {
				try (JarInputStream jar = new JarInputStream(urls[i].openStream())) {
					for (JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
						String name = entry.getName();
						if (name.endsWith(".class")) {
							// Each entry's bytes are read before the next entry is taken. A name
							// like a/b/C.class loses its six-character suffix and becomes a.b.C,
							// and a later duplicate name replaces the earlier bytes.
							classes.put(name.substring(0, name.length() - 6).replace('/', '.'), jar.readAllBytes());
						}
					}
				}
			}
		}
	}

	/** The names of the classes this loader holds. */
	public Set<String> getClassNames() {
		return classes.keySet();
	}

	@Override protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes = classes.get(name);
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		return defineClass(name, bytes, 0, bytes.length);
	}

}
