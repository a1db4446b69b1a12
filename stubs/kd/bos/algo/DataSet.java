/* Stands in for the platform's data set: rows read once, in order. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final RowMeta rowMeta;

	private final Iterator<Object[]> rows;

	public DataSet(RowMeta rowMeta, List<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows.iterator();
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		return new Row(rowMeta, rows.next());
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	/**
	 * This stub's close does nothing; the platform's data set releases its resources on close.
	 */
	@Override
	public void close() {
	}
}
