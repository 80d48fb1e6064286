/*
 * Reads a whole stream as text in the platform default charset and closes it afterwards.
 */
package com.netease.rum.plugin.memory.memory_advice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StreamUtils {
	public static String readStream(InputStream is) throws IOException {
		return readStream(is, null);
	}

	/**
	 * Lines are joined with the system separator and none is added at the end, so "a\nb\n" gives
	 * "a", a separator, then "b". Each line is also printed to os when os is non-null.
	 */
	public static String readStream(InputStream is, PrintStream os) throws IOException {
		try (InputStreamReader isr = new InputStreamReader(is);
		     BufferedReader br = new BufferedReader(isr)) {
			String lineSeparator = System.lineSeparator();
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append(lineSeparator);
				}
				if (os != null) {
					os.println(line);
				}
				sb.append(line);
			}
			return sb.toString();
		}
	}
}
