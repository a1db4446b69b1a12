/*
 * Collects the id value of each object in list order; duplicates are kept, and a null list throws.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据对象工具
 */
public class DynamicObjectHelper {

	/** 各对象的id */
	public static List<Object> getIdList(List<DynamicObject> objects) {
		List<Object> ids = new ArrayList<>(objects.size());
		for (DynamicObject object : objects) {
			ids.add(object.get("id"));
		}
		return ids;
	}
}
