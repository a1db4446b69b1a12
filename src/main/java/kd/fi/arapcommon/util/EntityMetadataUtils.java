/*
 * Looks up a field's property, in the header or an entry, from an entity's cached metadata; an
 * entity that is not found gives null.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

	/**
	 * 实体的字段(单据头或分录)，找不到时为null
	 */
	public static DynamicProperty getProperty(String entity, String field) {
		EntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		return entityType == null ? null : entityType.findProperty(field);
	}
}
