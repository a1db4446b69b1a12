/*
 * Runs an aging-analysis report through the report framework's hook sequence, for either the
 * receivable side or the payable side. setupCtx must run first: it caches the AcctageParam, picks
 * the side from the report entity, adds currency filters and drops the source blocks that were not
 * chosen. modifyBlocks then hands each remaining block to an implementation for its bill type. The
 * column hooks map and keep the fields needed for grouping by bill. Later hooks add the union,
 * group and sort transforms and turn the displayed columns into aging buckets, and transformResult
 * reports the time elapsed since setupCtx as a metric.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.fi.arapcommon.helper.SettleBizMetricsHelper;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.impl.BusApBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.BusArBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.FinApBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.FinArBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.PaidBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.PayBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.RecBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.ReceivedBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.transform.AsstactTransfer;
import kd.fi.arapcommon.report.acctagev2.transform.HandleGroupColumns;
import kd.fi.arapcommon.report.acctagev2.transform.SortResults;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 账龄分析报表取数算法
 */
public class AcctageRptHandle implements IReportDataHandle {

	/**
	 * Read from the context in setupCtx and shared by every later hook. The hooks use it without
	 * null checks, so they rely on setupCtx having run first.
	 */
	private AcctageParam reportParam;

	/**
	 * 是否应收账龄
	 */
	private boolean isAr;
	
	/**
	 * 开始时间(埋点使用)
	 */
	private long metricsStartTime;

	/**
	 * Must be the first hook. The currency filters are built once and added both to the context's
	 * fixed filters (appended, or set when absent) and to the param's own filter list, so both
	 * hold the same QFilter objects. The side is found by a substring test: any report entity
	 * containing "ar_" counts as receivable, and everything else as payable. Blocks whose source
	 * entity is not in the param's entity set are removed in place from the report configuration.
	 */
	public void setupCtx(ReportDataCtx ctx) {
		metricsStartTime = System.currentTimeMillis();
		reportParam = (AcctageParam)ctx.getParam(AcctageParam.class.getName());
		ctx.setShowBlockEntity(false);
		List<QFilter> fixedFs = ctx.getFixedFs();
		if (fixedFs == null) {
			ctx.setFixedFs(getFixedFilter());
		} else {
			fixedFs.addAll(getFixedFilter());
		}
		
		setCountQtyCols(ctx);
		
		ReportConf reportConf = ctx.getReportConf();
		this.isAr = StringUtils.contains(ctx.getReportEntity(), "ar_");
		List<SrcBlockConf> blockConfs = reportConf.getSrcBlockConf();
		Set<String> entities = reportParam.getEntities();
		blockConfs.removeIf(blockConf -> !entities.contains(blockConf.getSrcEntity()));
	}

	/**
	 * Besides returning the filters, this also appends them to reportParam.getFilters(), so each
	 * call adds them there again.
	 */
	private List<QFilter> getFixedFilter() {
		List<QFilter> filters = getBaseFilters(reportParam);
		reportParam.getFilters().addAll(filters);
		return filters;
	}
	
	/**
	 * Returns an empty list when no currency ids are chosen, which leaves the currency
	 * unrestricted; otherwise it returns one "in" filter on currency.
	 */
	private List<QFilter> getBaseFilters(AcctageParam param) {
		List<QFilter> filters = new ArrayList<>(2);
		List<Object> currencyIds = param.getCurrencyIds();
		if (currencyIds != null && !currencyIds.isEmpty()) {
			filters.add(new QFilter("currency", "in", currencyIds));
		}
		return filters;
	}

	/**
	 * The quantity columns counted in sums are the union of the shown quantity columns and the
	 * balance columns AcctageHelper derives from them and the aging groups; the HashSet drops
	 * duplicates.
	 */
	private void setCountQtyCols(ReportDataCtx ctx) {
		Set<String> qtyCols = ctx.getShowQtyCols();
		List<String> balanceCols = AcctageHelper.getBalanceGroupCols(qtyCols, reportParam.getGroups());
		Set<String> allQtyCols = new HashSet<>(balanceCols);
		allQtyCols.addAll(qtyCols);
		ctx.setSumQtyCols4Count(allQtyCols);
	}

	/**
	 * The implementation is chosen only by source entity and by the side fixed in setupCtx, so an
	 * ap entity on a receivable report finds no match, just like an unknown entity.
	 */
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		for (SrcBlockConf blockConf : blockCollector) {
			String srcEntity = blockConf.getSrcEntity();
			IAcctage acctageImpl = null;
			if (isAr) {
				if ("ar_finarbill".equals(srcEntity)) {
					acctageImpl = new FinArBillAcctageImpl(ctx);
				} else if ("ar_busbill".equals(srcEntity)) {
					acctageImpl = new BusArBillAcctageImpl(ctx);
				} else if ("cas_recbill".equals(srcEntity)) {
					acctageImpl = new RecBillAcctageImpl(ctx);
				} else if ("ar_receivedbill".equals(srcEntity)) {
					acctageImpl = new ReceivedBillAcctageImpl(ctx);
				}
			} else {
				if ("ap_finapbill".equals(srcEntity)) {
					acctageImpl = new FinApBillAcctageImpl(ctx);
				} else if ("ap_busbill".equals(srcEntity)) {
					acctageImpl = new BusApBillAcctageImpl(ctx);
				} else if ("cas_paybill".equals(srcEntity)) {
					acctageImpl = new PayBillAcctageImpl(ctx);
				} else if ("ap_paidbill".equals(srcEntity)) {
					acctageImpl = new PaidBillAcctageImpl(ctx);
				}
			}
			// A block with no matching implementation stops the whole report with a business
			// exception naming the entity; it is not skipped.
			if (acctageImpl != null) {
				acctageImpl.modifyBlock(blockConf);
			} else {
				throw new KDBizException(new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到。",
						"GlImportFactory_0", "fi-arapcommon", srcEntity)));
			}
		}
	}

	/**
	 * Keeps the listed report columns for every block. The bill-level columns added under
	 * showByBill must match the key columns that beforeGroupData adds, because grouping can only
	 * use columns that were kept.
	 */
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		/**
		 * 所有实体都需要过滤的
		 */
		repoColFilter.add("id");
		repoColFilter.add("comparedate");
		/**
		 * 通用的字段
		 */
        repoColFilter.add("quotation");
        repoColFilter.add("exchangerate");
        repoColFilter.add("entryid");
		
		/**
		 * 按单据显示时需要的分组字段
		 */
		if (reportParam.isShowByBill()) {
			repoColFilter.add("entitykey");
			// bizdate is added only when it is not already the comparison date. planseq is added
			// only for a plan due date or an entry-level comparison date, so that plan or entry
			// rows of the same bill stay apart.
			String standard = reportParam.getCompareDateField().getKey();
			if (!"bizdate".equals(standard)) {
				repoColFilter.add("bizdate");
			}
			if ("planduedate".equals(standard) || reportParam.isCompareDateIsEntryField()) {
				repoColFilter.add("planseq");
			}
			repoColFilter.add("billtype");
			repoColFilter.add("id");
			repoColFilter.add("billno");
		}
	}

	/**
	 * Maps report columns to source field paths for one block. Later puts replace earlier ones, so
	 * the order matters. For example, with the comparison value "planduedate", entryid on
	 * ar_busbill is first "planentity.id" but ends as "entry.id", while on ar_finarbill it ends as
	 * "planentity.id" through the entry name set below.
	 */
	@SdkDeprecated
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		repoColFullSrcColMap.put("id", "id");

		String standard = reportParam.getCompareDateField().getValue();
		boolean isPlan = "planduedate".equals(standard);
		repoColFullSrcColMap.put("comparedate", isPlan ? "planentity." + standard : standard);
		// For plan due dates, balances and totals come from the plan entry's unsettled and planned
		// amounts. The param's entry name is set to planentity here, and the entryid step at the
		// end of this method reads it.
		if (isPlan) {
			reportParam.setEntryName("planentity");
			repoColFullSrcColMap.put("balance", "planentity.unplansettleamt");
			repoColFullSrcColMap.put("balanceloc", "planentity.unplansettlelocamt");
			repoColFullSrcColMap.put("pricetaxtotal", "planentity.planpricetax");
			repoColFullSrcColMap.put("pricetaxtotalloc", "planentity.planpricetaxloc");
			
			repoColFullSrcColMap.put("planseq", "planentity.seq");
			repoColFullSrcColMap.put("entryid", "planentity.id");
		} else {
			// A comparison date that sits on an entry makes that entry the row grain, so sequence,
			// id and the date path all take the entry's name. When the field is not found or sits
			// on the header, the plain field name mapped above is kept.
			DynamicProperty property = EntityMetadataUtils.getProperty(blockConf.getSrcEntity(), standard);
			if (property != null) {
				IDataEntityType parent = property.getParent();
				if (parent instanceof EntryType) {
					repoColFullSrcColMap.put("planseq", parent.getName() + ".seq");
					repoColFullSrcColMap.put("entryid", parent.getName() + ".id");
					repoColFullSrcColMap.put("comparedate", parent.getName() + "." + standard);
				}
			}
		}
		
		String srcEntity = blockConf.getSrcEntity();
		// Business bills limited to amounts take both balance and total from the entry amount
		// fields, replacing any plan mapping above.
		if (("ap_busbill".equals(srcEntity) || "ar_busbill".equals(srcEntity)) && reportParam.isOnlyContainsAmount()) {
			repoColFullSrcColMap.put("balance", "entry.e_amount");
			repoColFullSrcColMap.put("balanceloc", "entry.e_localamt");
			repoColFullSrcColMap.put("pricetaxtotal", "entry.e_amount");
			repoColFullSrcColMap.put("pricetaxtotalloc", "entry.e_localamt");
		}

		// For paid and received bills, these comparison dates are read from bizdate instead.
		if (("ap_paidbill".equals(srcEntity) && ("paydate".equals(standard) || "bookdate".equals(standard)))
			|| ("ar_receivedbill".equals(srcEntity) && ("payeedate".equals(standard) || "bookdate".equals(standard)))
			) {
			repoColFullSrcColMap.put("comparedate", "bizdate");
		}
		
		// Cash bills take the counterparty column from the item payee field or the item payer
		// field.
		if ("cas_paybill".equals(srcEntity)) {
			repoColFullSrcColMap.put("asstact", "itempayee");
		}
		if ("cas_recbill".equals(srcEntity)) {
			repoColFullSrcColMap.put("asstact", "itempayer");
		}
		// These six entities always end with entry.id as entryid, overriding the plan and entry
		// mappings above.
		if ("ap_paidbill".equals(srcEntity) || "ar_receivedbill".equals(srcEntity)
				|| "cas_paybill".equals(srcEntity) || "cas_recbill".equals(srcEntity)
				|| "ap_busbill".equals(srcEntity) || "ar_busbill".equals(srcEntity)) {
			repoColFullSrcColMap.put("entryid", "entry.id");
		}
		// Only financial bills use the entry name, which is planentity when it was set above, or
		// otherwise whatever the param already held.
		String entryKey = reportParam.getEntryName();
		if (!ObjectUtils.isEmpty(entryKey)) {
			if (("ap_finapbill".equals(srcEntity) || "ar_finarbill".equals(srcEntity))) {
				repoColFullSrcColMap.put("entryid", entryKey + ".id");
			}
		}
	}

	/**
	 * The transforms run in the order they are added, so the group columns are handled before the
	 * counterparty transfer.
	 */
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new HandleGroupColumns(ctx));
		transCollector.add(new AsstactTransfer());
	}

	/**
	 * In by-bill mode the group key gains the bill identity columns, so each bill becomes its own
	 * row (and each plan row, where it applies) instead of being summed by dimension.
	 */
	public void beforeGroupData(ReportDataCtx ctx) {
		if (reportParam.isShowByBill()) {
			GroupPlan groupPlan = ctx.getGroupPlan();
			Collection<String> keyCols = groupPlan.getKeyCols();
			keyCols.add("entitykey");
			if (!"bizdate".equals(reportParam.getCompareDateField().getKey())) {
				keyCols.add("bizdate");
			}
			keyCols.add("billtype");
			keyCols.add("id");
			keyCols.add("billno");
			keyCols.add("comparedate");
			if ("planduedate".equals(reportParam.getCompareDateField().getValue())
				|| reportParam.isCompareDateIsEntryField()) {
				keyCols.add("planseq");
			}
		}
	}

	/**
	 * Sorting is added here, so it runs on rows that are already grouped.
	 */
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new SortResults(ctx));
	}

	public void beforeAddSumRow(ReportDataCtx ctx) {

	}

	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	/**
	 * Only reports the metric and adds no result transform. The elapsed time is measured from
	 * setupCtx, and a null org list counts as zero orgs.
	 */
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		// 账龄分析报表
		String app = isAr ? "ar" : "ap";
		int orgCount = reportParam.getOrgIds() != null ? reportParam.getOrgIds().size() : 0;
		SettleBizMetricsHelper.reportMetrics("fi_arap_acctage_report", app,
				(System.currentTimeMillis() - metricsStartTime), orgCount);
	}

	/**
	 * In by-bill mode the comparedate column takes its caption from the compare-date field on one
	 * chosen entity of the current side: the financial bill if it was selected, else the cash
	 * bill, else the business bill. A plan due date key wraps that caption in the plan-line text,
	 * and the column is typed as a date.
	 */
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
		List<AbstractReportColumn> showCols = new ArrayList<>(8);
		Pair<String, String> compareDateField = reportParam.getCompareDateField();
		
		if (reportParam.isShowByBill()) {
			Optional<AbstractReportColumn> any = columns.stream()
				.filter(col -> StringUtils.equals(((ReportColumn)col).getFieldKey(), "comparedate"))
				.findAny();
			if (any.isPresent()) {
				ReportColumn compareDateCol = (ReportColumn)any.get();
				Set<String> entities = reportParam.getEntities();
				String entity = null;
				if (entities.contains("ar_finarbill") || entities.contains("ap_finapbill")) {
					entity = isAr ? "ar_finarbill" : "ap_finapbill";
				} else if (entities.contains("cas_recbill") || entities.contains("cas_paybill")) {
					entity = isAr ? "cas_recbill" : "cas_paybill";
				} else {
					entity = isAr ? "ar_busbill" : "ap_busbill";
				}
				DynamicProperty property = EntityMetadataUtils.getProperty(entity, compareDateField.getValue());
				LocaleString displayName = property.getDisplayName();
				if ("planduedate".equals(reportParam.getCompareDateField().getKey())) {
					displayName = new LocaleString(ResManager.loadKDString("计划行%s",
							"AcctageRptHandle_3", "fi-arapcommon", displayName));
				}
				compareDateCol.setCaption(displayName);
				compareDateCol.setFieldType("date");
			}
		}

		// With local amounts shown, non-amount columns keep their order. Amount columns are split
		// by a "loc" suffix into an original-currency group and a local-currency group; for
		// example, balance and balanceloc land in different groups.
		boolean isShowLocalAmt = reportParam.isShowLocalAmt();
		ReportColumnGroup columnGroup;
		List<AcctageGroup> groups = reportParam.getGroups();
		if (isShowLocalAmt) {

			List<AbstractReportColumn> locColumns = new ArrayList<>(2);
			List<AbstractReportColumn> orignColumns = new ArrayList<>(2);
			for (AbstractReportColumn col : columns) {
				ReportColumn column = (ReportColumn)col;
				if ("amount".equals(column.getFieldType())) {
					if (StringUtils.endsWith(column.getFieldKey(), "loc")) {
						locColumns.add(col);
					} else {
						orignColumns.add(col);
					}
				} else {
					showCols.add(col);
				}
			}
			
			columnGroup = createColumnGroup("orignalamtgroup", orignColumns, groups);
			showCols.add(columnGroup);

			ReportColumnGroup locColumnGroup = createColumnGroup("localamtgroup", locColumns, groups);
			showCols.add(locColumnGroup);

		} else {
			// Without local amounts, "loc" columns are removed from the passed-in list itself.
			// Then one balance column per aging group is appended, each using currency as its
			// currency field.
			columns.removeIf(col -> StringUtils.endsWith(((ReportColumn)col).getFieldKey(), "loc"));
			showCols.addAll(columns);
			for (AcctageGroup group : groups) {
				String fieldKey = AcctageHelper.getAmountFieldName(group, "balance");
				ReportColumn column = null;
				// When the helper returns "balanceD", the group's display name gets the amount
				// suffix; other buckets use the group name as it is. Bucket columns are hyperlinks
				// only when the report is not showing by bill.
				if ("balanceD".equals(fieldKey)) {
					column = ReportColumnFactory.createAmountColumn(
							new LocaleString(String.format(ResManager.loadKDString("%s金额", "AcctageRptHandle_0", "fi-arapcommon"), group.getDisplayName())),
							fieldKey, "currency");
				} else {
					column = ReportColumnFactory.createAmountColumn(new LocaleString(group.getDisplayName()),
							fieldKey, "currency");
				}
				column.setHyperlink(!reportParam.isShowByBill());
				showCols.add(column);
			}
		}
		return showCols;
	}

	/**
	 * Any key other than "orignalamtgroup" gives the local group, with the balanceloc prefix and
	 * basecurrency as the currency field. The children are the passed amount columns followed by
	 * one column per aging group, in group order. Only original-currency bucket columns can be
	 * hyperlinks, and only when the report is not showing by bill.
	 */
	private ReportColumnGroup createColumnGroup(String groupKey, List<AbstractReportColumn> amtColumns, List<AcctageGroup> groups) {
		
		String caption = ResManager.loadKDString("原币", "AcctageRptHandle_1", "fi-arapcommon");
		String balancePrefix = "balance";
		String currencyField = "currency";
		if (!"orignalamtgroup".equals(groupKey)) {
			caption = ResManager.loadKDString("本位币", "AcctageRptHandle_2", "fi-arapcommon");
			balancePrefix = "balanceloc";
			currencyField = "basecurrency";
		}
		
		ReportColumnGroup columnGroup = new ReportColumnGroup();
		columnGroup.setCaption(new LocaleString(caption));
		columnGroup.setFieldKey(groupKey);
		// 先放入已有金额列，再追加各账龄分组列
		columnGroup.getChildren().addAll(amtColumns);
		for (AcctageGroup group : groups) {
			String fieldKey = AcctageHelper.getAmountFieldName(group, balancePrefix);
			ReportColumn column = null;
			if ((balancePrefix + "D").equals(fieldKey)) {
				column = ReportColumnFactory.createAmountColumn(
					new LocaleString(String.format(ResManager.loadKDString("%s金额", "AcctageRptHandle_0",
							"fi-arapcommon"), group.getDisplayName())), fieldKey, currencyField);
			} else {
				column = ReportColumnFactory.createAmountColumn(
					new LocaleString(group.getDisplayName()), fieldKey, currencyField);
			}
			if ("balance".equals(balancePrefix)) {
				column.setHyperlink(!reportParam.isShowByBill());
			}
			columnGroup.getChildren().add(column);
		}
		return columnGroup;
	}

}
