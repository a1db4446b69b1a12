/* Stands in for the platform's row metadata: the field names in order. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fieldNames;

	public RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String getFieldName(int index) {
		return fieldNames[index];
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	/** The field's position, or -1 when there is no such field. */
	public int getFieldIndex(String name) {
		return Arrays.asList(fieldNames).indexOf(name);
	}
}
