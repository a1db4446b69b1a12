/*
 * Immutable aging bucket: its key is the suffix of its amount column names, it has a display name,
 * and from and to give an inclusive day range.
 */
package kd.fi.arapcommon.report.acctage;

/**
 * 账龄分组：账龄天数(比较日期到查询日期)在from到to之间(含两端)
 */
public class AcctageGroup {

	private final String key;

	private final String displayName;

	private final int from;

	private final int to;

	public AcctageGroup(String key, String displayName, int from, int to) {
		this.key = key;
		this.displayName = displayName;
		this.from = from;
		this.to = to;
	}

	public String getKey() {
		return key;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}
}
