/*
 * Spreads each row's balance, local balance and shown quantity columns into per-group columns
 * named column plus group key, such as balanceg1. The age is the number of whole days from the
 * row's comparedate to the query date. Only the group that holds this age gets the value; every
 * other group gets zero.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;

/**
 * 账龄分组列：按比较日期到查询日期的天数，把余额、本位币余额和显示的数量列放入所属分组的列，其它分组为0
 */
public class HandleGroupColumns implements IDataXTransform {

	private final ReportDataCtx ctx;

	public HandleGroupColumns(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcDataSetX) {
		AcctageParam param = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
		List<AcctageGroup> groups = param.getGroups();
		List<String> amountCols = new ArrayList<>(Arrays.asList("balance", "balanceloc"));
		amountCols.addAll(ctx.getShowQtyCols());
		List<String> fields = new ArrayList<>(Arrays.asList(srcDataSetX.getRowMeta().getFieldNames()));
		fields.addAll(AcctageHelper.getBalanceGroupCols(amountCols, groups));
		LocalDate queryDate = toLocalDate(param.getQueryDate());
		return srcDataSetX.map(fields.toArray(new String[0]), row -> {
			Date compareDate = (Date) row.get("comparedate");
			// For example, compare date 2026-06-01 and query date 2026-06-30 give 29 days; a
			// compare date after the query date gives a negative age.
			long days = compareDate == null ? 0 : ChronoUnit.DAYS.between(toLocalDate(compareDate), queryDate);
			// The first group in list order whose inclusive range holds the age wins. A null
			// compare date, or an age outside every range, leaves no group, so all of that row's
			// group columns are zero.
			AcctageGroup rowGroup = compareDate == null ? null : groups.stream()
					.filter(group -> group.getFrom() <= days && days <= group.getTo()).findFirst().orElse(null);
			for (AcctageGroup group : groups) {
				for (String amountCol : amountCols) {
					// The source value is converted with AddReverseJoin.toDecimal, so a null
					// amount becomes zero in its group.
					row.put(AcctageHelper.getAmountFieldName(group, amountCol),
							group == rowGroup ? AddReverseJoin.toDecimal(row.get(amountCol)) : BigDecimal.ZERO);
				}
			}
		});
	}

	/**
	 * Uses the JVM default time zone, so days are counted between calendar dates in that zone.
	 */
	private static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
