/*
 * Stands in for the report framework's engine: calls a data handle's hooks in order, queries each
 * source block (its kept columns through repoColFullSrcColMap, a column the entity lacks is null,
 * a kept entitykey column holds the block's entity; its own and the context's fixed filters),
 * applies the block transforms, unions the blocks, applies the after-union transforms, groups by
 * the key columns summing the BigDecimal columns and the quantity columns counted in sums, applies the after-group and result transforms,
 * and returns the rows with the shown columns.
 */
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportRunner {

	/** The shown columns and the result rows, one value per shown leaf column. */
	public record Result(List<AbstractReportColumn> columns, DataSet rows) {
	}

	/** The report's columns and key columns, with the context's shown quantity columns, are kept. */
	public static Result run(IReportDataHandle handle, ReportDataCtx ctx, List<AbstractReportColumn> columns) {
		handle.setupCtx(ctx);
		List<SrcBlockConf> blocks = ctx.getReportConf().getSrcBlockConf();
		handle.modifyBlocks(blocks, ctx);
		Set<String> repoCols = new LinkedHashSet<>(ctx.getGroupPlan().getKeyCols());
		columns.forEach(column -> repoCols.add(column.getFieldKey()));
		repoCols.addAll(ctx.getShowQtyCols());
		handle.handleBigtableCols(repoCols, ctx);
		JobSession job = ctx.getCurrentJob();
		DataSetX data = job.fromInput(new DataSet(new RowMeta(repoCols.toArray(new String[0])), new ArrayList<>()));
		for (SrcBlockConf block : blocks) {
			handle.handleBlockDataSelectCols(repoCols, block, ctx);
			data = data.union(transform(queryBlock(block, repoCols, ctx), block.getDataTransform()));
		}
		List<IDataXTransform> transforms = new ArrayList<>();
		handle.transFormAfterUnion(transforms, ctx);
		data = transform(data, transforms);

		handle.beforeGroupData(ctx);
		List<String> keys = new ArrayList<>(ctx.getGroupPlan().getKeyCols());
		Set<String> sums = new LinkedHashSet<>();
		data.map(data.getRowMeta().getFieldNames(), row -> row.forEach((field, value) -> {
			if ((value instanceof BigDecimal || ctx.getSumQtyCols4Count().contains(field)) && !keys.contains(field)) {
				sums.add(field);
			}
		}));
		data = data.groupBy(keys.toArray(new String[0]), sums.toArray(new String[0]));
		transforms.clear();
		handle.transFormAfterGroup(transforms, ctx);
		handle.beforeAddSumRow(ctx);
		handle.transFormAfterAddSumRow(transforms, ctx);
		data = transform(data, transforms);

		List<AbstractReportColumn> showColumns = handle.buildShowColumn(columns, ctx);
		List<String> leafKeys = new ArrayList<>();
		addLeafKeys(showColumns, leafKeys);
		DataSetOutput output = new DataSetOutput(null);
		data.map(leafKeys.toArray(new String[0]), row -> {
		}).output(output);
		job.commit(ctx.getReportConf().getTimeOut(), TimeUnit.MINUTES);
		DataSet rows = job.readDataSet(output.getId());
		List<IDataTransform> resultTransforms = new ArrayList<>();
		handle.transformResult(resultTransforms, ctx);
		for (IDataTransform transform : resultTransforms) {
			rows = transform.doTransform(rows);
		}
		return new Result(showColumns, rows);
	}

	private static DataSetX queryBlock(SrcBlockConf block, Set<String> repoCols, ReportDataCtx ctx) {
		List<String> select = new ArrayList<>();
		for (String col : repoCols) {
			if (!"entitykey".equals(col)) {
				select.add(block.getRepoColFullSrcColMap().getOrDefault(col, col) + " " + col);
			}
		}
		List<QFilter> filters = new ArrayList<>();
		if (block.getDataFs() != null) {
			filters.add(block.getDataFs());
		}
		if (ctx.getFixedFs() != null) {
			filters.addAll(ctx.getFixedFs());
		}
		DataSet rows = QueryServiceHelper.queryDataSet("report_block", block.getSrcEntity(), String.join(",", select),
				filters.toArray(new QFilter[0]), null);
		return ctx.getCurrentJob().fromInput(rows).map(repoCols.toArray(new String[0]), row -> row.put("entitykey", block.getSrcEntity()));
	}

	private static DataSetX transform(DataSetX data, List<IDataXTransform> transforms) {
		for (IDataXTransform transform : transforms) {
			data = transform.doTransform(data);
		}
		return data;
	}

	private static void addLeafKeys(List<AbstractReportColumn> columns, List<String> leafKeys) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				addLeafKeys(((ReportColumnGroup) column).getChildren(), leafKeys);
			} else {
				leafKeys.add(column.getFieldKey());
			}
		}
	}
}
