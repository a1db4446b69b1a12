/*
 * Orders the final rows by the group plan's key columns, in the order they are listed; the example
 * fills these columns from the request's keyCols.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 结果排序：按分组方案的关键列
 */
public class SortResults implements IDataXTransform {

	private final ReportDataCtx ctx;

	public SortResults(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcDataSetX) {
		return srcDataSetX.orderBy(ctx.getGroupPlan().getKeyCols().toArray(new String[0]));
	}
}
