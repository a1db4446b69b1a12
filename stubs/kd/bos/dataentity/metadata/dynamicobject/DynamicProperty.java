/* Stands in for the platform's field metadata: its entity or entry, and its display name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty {

	private final IDataEntityType parent;

	private final LocaleString displayName;

	public DynamicProperty(IDataEntityType parent, LocaleString displayName) {
		this.parent = parent;
		this.displayName = displayName;
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}
}
