/*
 * Returns true only for a non-null string with at least one character; whitespace counts as a
 * character.
 */
package kd.fi.arapcommon.util;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
