/*
 * Static settings lookup: the properties file is loaded once when the class initialises, then
 * every getter resolves its key at call time, so system properties set later still take effect.
 * Numeric settings fall back to 0 when absent or not numeric.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The program's settings: each value is read from the JVM system property of the same name when
 * one is set, else from application.properties.
 */
public final class PCHelperConstant {

	public enum RETRY_POLICY_OPERATION {
		UPLOAD, GRAPHCALLS
	}

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/application.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			// Turning a read failure into an unchecked exception makes class initialisation fail,
			// so the class cannot be used at all.
			throw new IllegalStateException("application.properties cannot be read", e);
		}
	}

	private PCHelperConstant() {
	}

	private static String get(String name) {
		// System property first, then the file, then an empty string; e.g. proxyPort=8080 in the
		// file with -DproxyPort=3128 set gives "3128".
		return System.getProperty(name, SETTINGS.getProperty(name, ""));
	}

	public static String getComponentName() {
		return get("componentName");
	}

	public static boolean isJobEnabled(String jobTrigger) {
		// Only a case-insensitive "true" enables a job; a missing key yields an empty string and
		// so false.
		return Boolean.parseBoolean(get(jobTrigger));
	}

	public static String getMSClientId() {
		return get("msClientId");
	}

	public static String getMSTenantId() {
		return get("msTenantId");
	}

	public static String getMSClientSecret() {
		return get("msClientSecret");
	}

	public static String getProxyHost() {
		return get("proxyHost");
	}

	public static int getProxyPort() {
		// Absent or non-numeric values become 0, which GoogleDriveServiceImpl treats as no proxy.
		return NumberUtils.toInt(get("proxyPort"));
	}

	public static String getProxyUserName() {
		return get("proxyUserName");
	}

	public static String getProxyPassword() {
		return get("proxyPassword");
	}

	public static long getGraphTimeoutInMins() {
		return NumberUtils.toLong(get("graphTimeoutInMins"));
	}

	public static int getODBCallFrequency() {
		return NumberUtils.toInt(get("odbCallFrequency"));
	}

	public static String getMntTempChunkPath() {
		return get("mntTempChunkPath");
	}
}
