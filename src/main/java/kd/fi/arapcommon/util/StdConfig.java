/*
 * Reads settings from JVM system properties; only the string true, in any letter case, enables a
 * flag, and anything else, including an absent property, reads as false.
 */
package kd.fi.arapcommon.util;

/**
 * 标准配置，取自JVM系统属性，如 -Dbcm_formula_pre_validate=true
 */
public class StdConfig {

	/** 配置值，未配置时为null */
	public static String get(String key) {
		return System.getProperty(key);
	}

	/** 配置值是否为true，未配置时为false */
	public static boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(get(key));
	}
}
