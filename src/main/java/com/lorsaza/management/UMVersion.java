package com.lorsaza.management;

import java.io.InputStream;
import java.util.Properties;

/**
 * The library's version, as the build wrote it into version.properties beside this class.
 */
public class UMVersion {
	private static final String VERSION = readVersion();

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Reads the "version" entry of the resource; null when the resource cannot be read.
	 */
	private static String readVersion() {
		Properties props = new Properties();
		try {
			InputStream in = UMVersion.class.getResourceAsStream("version.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		return props.getProperty("version");
	}
}
