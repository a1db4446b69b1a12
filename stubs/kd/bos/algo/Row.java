/* Stands in for the platform's data row: values read by field name or position. */
package kd.bos.algo;

import java.util.Date;

public class Row {

	private final RowMeta rowMeta;

	private final Object[] values;

	public Row(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	/** The field's value, or null when the row has no such field. */
	public Object get(String field) {
		int index = rowMeta.getFieldIndex(field);
		return index < 0 ? null : values[index];
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : ((Number) value).longValue();
	}

	public Date getDate(String field) {
		return (Date) get(field);
	}
}
