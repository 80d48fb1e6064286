/*
 * Resolves a file under /schemas/ on the classpath, or gives null when it is absent.
 */
package com.netease.rum.plugin.memory.memory_advice;

import java.net.URL;

public class Schemas {
	public static URL getSchema(String file) {
		return Schemas.class.getResource("/schemas/" + file);
	}
}
