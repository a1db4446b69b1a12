/* Stands in for the platform's entry metadata. */
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}
