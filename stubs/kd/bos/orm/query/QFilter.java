/*
 * Stands in for the platform's query filter: "field op value" with further filters and-ed in place.
 * The data store tests it per row; the ops are =, >, <= and in (a collection or an array).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	/** Whether a row whose field values the function gives passes this filter and all and-ed ones. */
	public boolean test(Function<String, Object> fieldValue) {
		Object v = fieldValue.apply(property);
		boolean pass = v != null && switch (cp) {
			case "=" -> value != null && compare(v, value) == 0;
			case ">" -> compare(v, value) > 0;
			case "<=" -> compare(v, value) <= 0;
			case "in" -> values().stream().anyMatch(item -> item != null && compare(v, item) == 0);
			default -> throw new IllegalArgumentException("Unsupported operator: " + cp);
		};
		return pass && ands.stream().allMatch(filter -> filter.test(fieldValue));
	}

	private Collection<?> values() {
		return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
	}

	/** Numbers compare by value, dates by time, anything else by its text. */
	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
				.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		ands.forEach(filter -> sb.append(" and ").append(filter));
		return sb.toString();
	}
}
