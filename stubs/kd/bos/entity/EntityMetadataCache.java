/*
 * Stands in for the platform's metadata cache: an entity's metadata is built from its rows in the
 * data store. Header fields belong to the entity, fields of an entry to an EntryType named by the
 * entry, and display names come from the store's captions ("entity.field"), else the field name.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntityMetadataCache {

	public static EntityType getDataEntityType(String entity) {
		DynamicObjectCollection rows = QueryServiceHelper.getStoreRows(entity);
		if (rows == null) {
			return null;
		}
		EntityType type = new EntityType(entity);
		for (DynamicObject row : rows) {
			for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
				if (field.getValue() instanceof DynamicObjectCollection) {
					EntryType entryType = new EntryType(field.getKey());
					for (DynamicObject entryRow : (DynamicObjectCollection) field.getValue()) {
						for (String key : entryRow.getValues().keySet()) {
							type.getProperties().putIfAbsent(key, property(entity, entryType, key));
						}
					}
				} else {
					type.getProperties().put(field.getKey(), property(entity, type, field.getKey()));
				}
			}
		}
		return type;
	}

	private static DynamicProperty property(String entity, EntityType parent, String field) {
		String caption = QueryServiceHelper.getCaption(entity + "." + field);
		return new DynamicProperty(parent, new LocaleString(caption == null ? field : caption));
	}
}
