/* Stands in for the platform's entity metadata: its fields and those of its entries. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements IDataEntityType {

	private final String name;

	private final Map<String, DynamicProperty> properties = new HashMap<>();

	public EntityType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public DynamicProperty findProperty(String name) {
		return properties.get(name);
	}

	Map<String, DynamicProperty> getProperties() {
		return properties;
	}
}
