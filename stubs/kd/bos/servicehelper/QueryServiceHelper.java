/*
 * Stands in for the platform's query service over one in-memory store, loaded from JSON: the
 * top-level keys are entity names, each a list of rows; "captions" maps "entity.field" to a
 * display name. In a row, a yyyy-MM-dd string is a Date, a number with a fraction a BigDecimal,
 * other numbers Long, an object a reference (it filters and selects as its id) and a list of
 * objects an entry. A select list is "path [alias], ..." with dotted paths through references
 * and entries (a path into an entry gives one row per entry row) and number literals as constants.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	private static final Map<String, DynamicObjectCollection> STORE = new HashMap<>();

	private static final Map<String, String> CAPTIONS = new HashMap<>();

	/** Replaces the store's content with the entities of the JSON text. */
	@SuppressWarnings("unchecked")
	public static void loadStore(String json) {
		STORE.clear();
		CAPTIONS.clear();
		Map<String, Object> data = SerializationUtils.fromJsonString(json, Map.class);
		for (Map.Entry<String, Object> entity : data.entrySet()) {
			if ("captions".equals(entity.getKey())) {
				((Map<String, String>) entity.getValue()).forEach(CAPTIONS::put);
			} else {
				STORE.put(entity.getKey(), (DynamicObjectCollection) convert(entity.getValue()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object value) {
		if (value instanceof Map) {
			Map<String, Object> values = new LinkedHashMap<>();
			((Map<String, Object>) value).forEach((key, item) -> values.put(key, convert(item)));
			return new DynamicObject(values);
		}
		if (value instanceof List) {
			DynamicObjectCollection rows = new DynamicObjectCollection();
			((List<Object>) value).forEach(item -> rows.add((DynamicObject) convert(item)));
			return rows;
		}
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return ((Number) value).longValue();
		}
		if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return value;
	}

	/** The entity's rows, or null when the store has no such entity. */
	public static DynamicObjectCollection getStoreRows(String entity) {
		return STORE.get(entity);
	}

	public static String getCaption(String entityField) {
		return CAPTIONS.get(entityField);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		DataSet dataSet = queryDataSet(entity, entity, selectFields, filters, null);
		String[] fields = dataSet.getRowMeta().getFieldNames();
		for (Row row : dataSet) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (int i = 0; i < fields.length; i++) {
				values.put(fields[i], row.get(i));
			}
			rows.add(new DynamicObject(values));
		}
		return rows;
	}

	/** The order is that of the store; orderBys is not applied. */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
		String[] items = selectFields.split(",");
		String[] paths = new String[items.length];
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String[] parts = items[i].trim().split("\\s+");
			paths[i] = parts[0];
			names[i] = parts[parts.length - 1];
		}
		List<Object[]> result = new ArrayList<>();
		for (DynamicObject bill : STORE.getOrDefault(entity, new DynamicObjectCollection())) {
			// one row per combination of the rows of the entries that the select list reaches
			List<Map<String, DynamicObject>> entryRows = new ArrayList<>();
			entryRows.add(new HashMap<>());
			for (String path : paths) {
				String entry = path.split("\\.")[0];
				if (bill.get(entry) instanceof DynamicObjectCollection && !entryRows.get(0).containsKey(entry)) {
					DynamicObjectCollection entryValues = (DynamicObjectCollection) bill.get(entry);
					List<DynamicObject> choices = entryValues.isEmpty() ? Collections.singletonList(null) : entryValues;
					List<Map<String, DynamicObject>> expanded = new ArrayList<>();
					for (Map<String, DynamicObject> current : entryRows) {
						for (DynamicObject entryRow : choices) {
							Map<String, DynamicObject> next = new HashMap<>(current);
							next.put(entry, entryRow);
							expanded.add(next);
						}
					}
					entryRows = expanded;
				}
			}
			for (Map<String, DynamicObject> current : entryRows) {
				boolean pass = true;
				for (QFilter filter : filters == null ? new QFilter[0] : filters) {
					pass = pass && filter.test(path -> resolve(bill, current, path));
				}
				if (pass) {
					Object[] values = new Object[paths.length];
					for (int i = 0; i < paths.length; i++) {
						values[i] = paths[i].matches("-?\\d+(\\.\\d+)?") ? (paths[i].contains(".")
								? new BigDecimal(paths[i]) : Long.valueOf(paths[i])) : resolve(bill, current, paths[i]);
					}
					result.add(values);
				}
			}
		}
		return new DataSet(new RowMeta(names), result);
	}

	private static Object resolve(DynamicObject bill, Map<String, DynamicObject> entryRows, String path) {
		String[] names = path.split("\\.");
		Object value = entryRows.containsKey(names[0]) ? entryRows.get(names[0]) : bill.get(names[0]);
		for (int i = 1; i < names.length && value != null; i++) {
			value = value instanceof DynamicObject ? ((DynamicObject) value).get(names[i]) : null;
		}
		return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
	}
}
