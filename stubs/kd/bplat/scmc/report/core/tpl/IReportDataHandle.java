/* Stands in for the report framework's data handle: the hooks that ReportRunner calls in this order. */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

	void setupCtx(ReportDataCtx ctx);

	void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx);

	void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx);

	void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx);

	void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx);

	void beforeGroupData(ReportDataCtx ctx);

	void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx);

	void beforeAddSumRow(ReportDataCtx ctx);

	void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx);

	void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx);

	List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx);
}
