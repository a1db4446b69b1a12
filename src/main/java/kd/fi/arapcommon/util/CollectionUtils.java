/*
 * Splits a list into consecutive sublist views of at most size elements; for example, five
 * elements with size 2 give [0,1], [2,3] and [4].
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtils {

	/**
	 * 按大小拆分列表，每批为原列表中连续的至多size个元素
	 */
	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> batches = new ArrayList<>();
		for (int i = 0; i < list.size(); i += size) {
			batches.add(list.subList(i, Math.min(i + size, list.size())));
		}
		return batches;
	}
}
