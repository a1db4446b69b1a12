/*
 * Stands in for the platform's distributed data set: the rows are held in memory and every
 * operation returns a new data set at once.
 */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.orm.query.QFilter;

public class DataSetX {

	private final JobSession session;

	private final RowMeta rowMeta;

	private final List<Object[]> rows;

	DataSetX(JobSession session, String[] fieldNames, List<Object[]> rows) {
		this.session = session;
		this.rowMeta = new RowMeta(fieldNames);
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/** Registers the output; the rows reach it when the session commits. */
	public void output(DataSetOutput output) {
		session.register(output, this);
	}

	DataSet toDataSet() {
		return new DataSet(rowMeta, rows);
	}

	/**
	 * Each row as a map of its fields, changed by the mapper; the result has the given fields, a
	 * field that the map lacks being null.
	 */
	public DataSetX map(String[] fieldNames, Consumer<Map<String, Object>> mapper) {
		String[] ownFields = rowMeta.getFieldNames();
		List<Object[]> result = new ArrayList<>(rows.size());
		for (Object[] values : rows) {
			Map<String, Object> fields = new HashMap<>();
			for (int i = 0; i < ownFields.length; i++) {
				fields.put(ownFields[i], values[i]);
			}
			mapper.accept(fields);
			result.add(Arrays.stream(fieldNames).map(fields::get).toArray());
		}
		return new DataSetX(session, fieldNames, result);
	}

	/** This data set's rows followed by the other's, matched by field name. */
	public DataSetX union(DataSetX other) {
		DataSetX result = new DataSetX(session, rowMeta.getFieldNames(), new ArrayList<>(rows));
		result.rows.addAll(other.map(rowMeta.getFieldNames(), fields -> {
		}).rows);
		return result;
	}

	/** Left join on the key fields; the other's non-key fields follow this data set's fields. */
	public DataSetX join(DataSetX right, String... keys) {
		List<String> rightFields = new ArrayList<>(Arrays.asList(right.rowMeta.getFieldNames()));
		rightFields.removeAll(Arrays.asList(keys));
		Map<List<Object>, List<Object[]>> rightRows = new HashMap<>();
		for (Object[] rightValues : right.rows) {
			Row rightRow = new Row(right.rowMeta, rightValues);
			rightRows.computeIfAbsent(key(rightRow, keys), key -> new ArrayList<>())
					.add(rightFields.stream().map(rightRow::get).toArray());
		}
		List<Object[]> noMatch = List.<Object[]>of(new Object[rightFields.size()]);
		List<Object[]> result = new ArrayList<>();
		for (Object[] values : rows) {
			for (Object[] rightValues : rightRows.getOrDefault(key(new Row(rowMeta, values), keys), noMatch)) {
				Object[] joined = Arrays.copyOf(values, values.length + rightValues.length);
				System.arraycopy(rightValues, 0, joined, values.length, rightValues.length);
				result.add(joined);
			}
		}
		List<String> fields = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
		fields.addAll(rightFields);
		return new DataSetX(session, fields.toArray(new String[0]), result);
	}

	/** One row per distinct key, with the sums of the numbers of the sum fields as BigDecimal. */
	public DataSetX groupBy(String[] keys, String[] sumFields) {
		Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
		for (Object[] values : rows) {
			Row row = new Row(rowMeta, values);
			BigDecimal[] sums = groups.computeIfAbsent(key(row, keys), key -> {
				BigDecimal[] zeros = new BigDecimal[sumFields.length];
				Arrays.fill(zeros, BigDecimal.ZERO);
				return zeros;
			});
			for (int i = 0; i < sumFields.length; i++) {
				Object value = row.get(sumFields[i]);
				if (value instanceof Number) {
					sums[i] = sums[i].add(new BigDecimal(value.toString()));
				}
			}
		}
		List<Object[]> result = new ArrayList<>();
		groups.forEach((key, sums) -> {
			List<Object> values = new ArrayList<>(key);
			values.addAll(Arrays.asList(sums));
			result.add(values.toArray());
		});
		String[] fields = Arrays.copyOf(keys, keys.length + sumFields.length);
		System.arraycopy(sumFields, 0, fields, keys.length, sumFields.length);
		return new DataSetX(session, fields, result);
	}

	/** Ascending on the fields in turn, nulls first. */
	public DataSetX orderBy(String... fields) {
		List<Object[]> result = new ArrayList<>(rows);
		Comparator<Object> values = Comparator.nullsFirst(QFilter::compare);
		for (int i = fields.length - 1; i >= 0; i--) {
			int index = rowMeta.getFieldIndex(fields[i]);
			result.sort(Comparator.comparing(row -> row[index], values));
		}
		return new DataSetX(session, rowMeta.getFieldNames(), result);
	}

	private static List<Object> key(Row row, String[] keys) {
		List<Object> key = new ArrayList<>(keys.length);
		for (String field : keys) {
			key.add(row.get(field));
		}
		return key;
	}
}
