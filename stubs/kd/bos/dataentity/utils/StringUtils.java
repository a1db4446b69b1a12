/* Stands in for the platform's string utilities: hands on to commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(String value) {
		return org.apache.commons.lang3.StringUtils.isBlank(value);
	}

	public static boolean isNotBlank(String value) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(value);
	}
}
