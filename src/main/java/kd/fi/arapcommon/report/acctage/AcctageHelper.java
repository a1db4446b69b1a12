/*
 * Builds aging column names by appending the group key to a column prefix; for example, columns
 * balance and qty with groups g1 and g2 give balanceg1, balanceg2, qtyg1 and qtyg2.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 账龄分组列工具
 */
public class AcctageHelper {

	/** 分组金额列名：前缀 + 分组标识 */
	public static String getAmountFieldName(AcctageGroup group, String prefix) {
		return prefix + group.getKey();
	}

	/** 每个数量列在每个分组下的列名 */
	public static List<String> getBalanceGroupCols(Collection<String> qtyCols, List<AcctageGroup> groups) {
		List<String> cols = new ArrayList<>(qtyCols.size() * groups.size());
		for (String qtyCol : qtyCols) {
			for (AcctageGroup group : groups) {
				cols.add(getAmountFieldName(group, qtyCol));
			}
		}
		return cols;
	}
}
