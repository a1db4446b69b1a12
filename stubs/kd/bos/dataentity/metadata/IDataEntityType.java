/* Stands in for the platform's data entity type: an entity or an entry. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();
}
