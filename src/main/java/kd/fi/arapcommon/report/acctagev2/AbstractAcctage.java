/*
 * Restricts an aging report's source data block to bills touched by reversal and restore data,
 * then attaches a join that brings that data into the block. modifyBlock asks the subclass for the
 * restore DataSetX and runs it synchronously to collect bill ids. When querying by book date, it
 * drops ids booked after the query date. It then builds the block filter from the remaining ids
 * and ANDs in the block's existing filter. It also adds the billstatus column (and billtypeid for
 * ap_finapbill), allows empty blocks, and registers AddReverseJoin reusing the same DataSetX.
 * Helper methods build the exchange-adjustment and AR/AP bill filters from the shared report
 * parameters.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.acctagev2.transform.AddReverseJoin;
import kd.fi.arapcommon.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 账龄报表公共处理
 */
@SdkDeprecated
public abstract class AbstractAcctage implements IAcctage{

    protected ReportDataCtx ctx;

    protected AcctageParam reportParam;
    
    protected String entityKey;

    public AbstractAcctage(ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = (AcctageParam)ctx.getParam(AcctageParam.class.getName());
    }

    @Override
    public void modifyBlock(SrcBlockConf blockConf) {
        // Set before any other step; the join transform at the end is only added while this flag
        // still reads true.
        reportParam.setRecoverHistoryData(true);
        //添加还原数据dataset回调
        DataSetX reverseDataSetX = getReserveDataSetX();
        //获取调反还原信息
        Set<Long> reversePks = getReversePks(reverseDataSetX);
        //根据还原数据主键过滤原始数据
        QFilter filter = getSrcBlockFilter(reversePks);
        // The block's own filter is ANDed onto the new one rather than replaced, so both
        // restrictions hold.
        QFilter dataFs = blockConf.getDataFs();
        if (dataFs != null) {
            filter.and(dataFs);
        }
        blockConf.setDataFs(filter);
        //单据状态
        blockConf.getRepoColFullSrcColMap().put("billstatus", "billstatus");
        //应付单补充单据类型字段
        if ("ap_finapbill".equals(entityKey)) {
            blockConf.getRepoColFullSrcColMap().put("billtypeid", "billtypeid");
        }
        //支持空块
        blockConf.setAllowNotMatch(true);
        if (reportParam.isRecoverHistoryData()) {
            blockConf.getDataTransform().add(new AddReverseJoin(ctx, this.entityKey, reverseDataSetX));
        }
    }

    /**
     *
     * @param reverseDataSetX 还原的数据
     * @return 需要被调反还原的数据pks
     */
    private Set<Long> getReversePks(DataSetX reverseDataSetX) {
        Set<Long> reversePks = new HashSet<>(8);
        //注册DataSetOutput
        JobSession session = ctx.getCurrentJob();
        // The output must be registered on the DataSetX before commit, and its id is the only
        // handle for reading the rows back afterwards.
        DataSetOutput out = new DataSetOutput(reverseDataSetX.getRowMeta());
        String id = out.getId();
        //注册DataSetX的数据流输出
        reverseDataSetX.output(out);
        //提交执行
        session.commit(ctx.getReportConf().getTimeOut(), TimeUnit.MINUTES);
        //同步读取
        DataSet result = session.readDataSet(id);
        for (Row row : result) {
            // Reads the first column of each row by position whatever its name, so
            // getReserveDataSetX must put the bill id first.
            reversePks.add(row.getLong(reverseDataSetX.getRowMeta().getFieldName(0)));
        }
        result.close();
        if ("bookdate".equals(reportParam.getQueryDateKey())) {
            Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
            reversePks = this.filterBookDateOutOfRange(this.entityKey, reversePks, compareDate);
        }
        return reversePks;
    }

    /**
     * Mutates and returns the same set. Null, empty, a non-bookdate query key, or an entity
     * without a bookdate property return it untouched. Example: pks {1,2,3} where only bill 2 has
     * bookdate after compareDate returns {1,3}.
     */
    protected Set<Long> filterBookDateOutOfRange(String entity, Set<Long> pks, Date compareDate) {
        if (pks == null) {
            return pks;
        }
        if (pks.isEmpty()) {
            return pks;
        }
        if (!"bookdate".equals(reportParam.getQueryDateKey())) {
            return pks;
        }
        if (!isBookDateEntity(entity)) {
            return pks;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", pks),
                new QFilter("bookdate", ">", compareDate)
        };
        // try-with-resources closes the queried DataSet even when iteration throws.
        try (DataSet bills = QueryServiceHelper.queryDataSet(
                "filter_bookdate_out_range", // 算法标识
                entity, // 实体标识
                "id", // 查询字段
                filters,
                "")) {
            // 遍历结果集，移除行中对应的主键
            for (Row row : bills) {
                pks.remove(row.getLong("id"));
            }
        }
        return pks;
    }

    private boolean isBookDateEntity(String entity) {
        EntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // Decided from entity metadata, so entities lacking a bookdate field skip the database
        // query entirely.
        if (entityType != null && entityType.findProperty("bookdate") != null) {
            return true;
        }
        return false;
    }

    /**
     * Receives the reversal ids after the book-date filtering, and the result gets the block's
     * existing filter ANDed onto it.
     */
    protected abstract QFilter getSrcBlockFilter(Set<Long> pks);

    /***
     *
     * @return 返回调反还原信息的DataSetX
     */
    protected abstract DataSetX getReserveDataSetX();

    /**
     * 构造调汇单过滤条件
     * @return 过滤条件
     */
    protected QFilter getAdjExchFilter() {
        // Stays null unless local amounts are shown, so callers must handle a missing filter.
        QFilter qFilter = null;

        if (reportParam.isShowLocalAmt()) {
            qFilter = getAdjExchCommonFilter();
        }

        return qFilter;
    }

    private QFilter getAdjExchCommonFilter() {
        // 调汇单
        QFilter qFilter = new QFilter("sourcebilltype", "=", entityKey);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            qFilter.and(new QFilter("asstacttype", "=", asstactType));
        }

        List<Object> asstactPks = reportParam.getAsstactPks();
        // Unlike the AR/AP filter, the counterparty ids apply here even when no counterparty type
        // is chosen.
        if (asstactPks!= null && asstactPks.size() > 0) {
            qFilter.and(new QFilter("asstact", "in", asstactPks));
        }

        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }

        return qFilter;
    }

    //获取应收/应付单公共过滤条件
    public QFilter getFinArApBillCommonFilter(Set<Long> finPks, String billTypeField) {
        QFilter filter = new QFilter("id", "in", finPks);

        // 组织
        List<Object> orgIds = reportParam.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }

        // 单据状态C:已审核；B：已提交
        if (reportParam.isContainsUnaudit()) {
            // With unaudited bills included, submitted (B) and audited (C) both qualify; otherwise
            // only C.
            filter.and("billstatus", "in", new String[]{"B", "C"});
        } else {
            filter.and("billstatus", "=", "C");
        }

        // 单据类型
        List<DynamicObject> billTypes = reportParam.getBillTypes();
        if (!ObjectUtils.isEmpty(billTypes)) {
            // The column is passed in because AR and AP bills name their bill type field
            // differently.
            filter.and(billTypeField, "in", DynamicObjectHelper.getIdList(billTypes));
        }

        // 往来单位类型
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and("asstacttype", "=", asstactType);

            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and("asstact", "in", asstactPks);
            }
        } else {
            // With no counterparty type chosen, only suppliers, customers and users qualify, and
            // any counterparty ids are ignored.
            filter.and("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }

        // 币种
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            filter.and("currency", "in", currencyIds);
        }

        return filter;
    }

}
