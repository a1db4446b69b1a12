/*
 * Adds restored amounts back onto the report rows. Reverse rows are summed per id and entryid,
 * joined to the source on those keys, and the sums are added to balance and balanceloc, with the
 * rows mapped back onto the source's field names.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 关联还原数据：按id、entryid汇总还原金额，加到同一单据行的余额和本位币余额上
 */
public class AddReverseJoin implements IDataXTransform {

	private final DataSetX reverseDataSetX;

	public AddReverseJoin(ReportDataCtx ctx, String entityKey, DataSetX reverseDataSetX) {
		this.reverseDataSetX = reverseDataSetX;
	}

	@Override
	public DataSetX doTransform(DataSetX srcDataSetX) {
		String[] keys = new String[] { "id", "entryid" };
		// Grouping comes first, so a bill line with several later settlements contributes one sum;
		// for example, settlements of 30 and 10 add 40.
		DataSetX reverse = reverseDataSetX.groupBy(keys, new String[] { "amt", "locamt" });
		return srcDataSetX.join(reverse, keys).map(srcDataSetX.getRowMeta().getFieldNames(), row -> {
			row.put("balance", add(row.get("balance"), row.get("amt")));
			row.put("balanceloc", add(row.get("balanceloc"), row.get("locamt")));
		});
	}

	/** 两个数值之和，null按0计 */
	static BigDecimal add(Object a, Object b) {
		return toDecimal(a).add(toDecimal(b));
	}

	static BigDecimal toDecimal(Object value) {
		// Values are converted through toString, so any number type works, and null counts as
		// zero; for example, add(null, 40) gives 40.
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}
}
