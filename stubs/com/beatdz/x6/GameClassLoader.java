/* Stand-in for the x6 games' class loader, which can't be had: a plain URLClassLoader. */
package com.beatdz.x6;

import java.net.URL;
import java.net.URLClassLoader;

public final class GameClassLoader extends URLClassLoader {
	public GameClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }
}
