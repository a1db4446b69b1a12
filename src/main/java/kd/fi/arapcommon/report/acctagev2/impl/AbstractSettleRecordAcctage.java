/*
 * Builds the restore data for aging from the bills whose bizdate is on or before the query date,
 * together with the amounts settled on those bills after that date, read from a settle record
 * entity. Subclasses pass the bill entity and its settle entity, and by default the source block
 * is filtered by bill id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.acctagev2.AbstractAcctage;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 按结算记录还原的账龄实现：还原数据为查询日期(含)前的单据，加上这些单据在查询日期后结算的金额
 */
public abstract class AbstractSettleRecordAcctage extends AbstractAcctage {

    /** 结算记录实体 */
    private final String settleEntity;

    protected AbstractSettleRecordAcctage(ReportDataCtx ctx, String entityKey, String settleEntity) {
        super(ctx);
        this.entityKey = entityKey;
        this.settleEntity = settleEntity;
    }

    @Override
    protected QFilter getSrcBlockFilter(Set<Long> pks) {
        return new QFilter("id", "in", pks);
    }

    /**
     * 列为id, entryid, amt, locamt：单据行金额为0，结算记录行为查询日期后结算的金额
     */
    @Override
    protected DataSetX getReserveDataSetX() {
        // The end of the query day, 23:59:59.999, is used, so bills and settlements dated on the
        // query day count as on or before it.
        Date queryDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        List<QFilter> billFilters = new ArrayList<>(reportParam.getFilters());
        billFilters.add(new QFilter("bizdate", "<=", queryDate));
        QFilter[] billFs = billFilters.toArray(new QFilter[0]);
        // Ids of the bills inside the date limit; the settle query below is restricted to these
        // bills.
        List<Object> billIds = DynamicObjectHelper.getIdList(QueryServiceHelper.query(entityKey, "id", billFs));
        // Selects this entity's settle rows dated after the query day; for example, with query
        // date 2026-03-31 a settlement of 40 on 2026-04-05 gives a row with amt 40.
        QFilter settleFilter = new QFilter("billentity", "=", entityKey)
                .and("billid", "in", billIds)
                .and("settledate", ">", queryDate);

        JobSession session = ctx.getCurrentJob();
        // Bill rows carry zero amounts and entryid 0, so they contribute only their keys, while
        // the settle rows bring the restored amounts.
        DataSetX bills = session.fromInput(QueryServiceHelper.queryDataSet("acctage_reverse_bill", entityKey,
                "id, 0 entryid, 0.0 amt, 0.0 locamt", billFs, null));
        DataSetX settles = session.fromInput(QueryServiceHelper.queryDataSet("acctage_reverse_settle", settleEntity,
                "billid id, billentryid entryid, settleamt amt, settlelocamt locamt", new QFilter[]{settleFilter}, null));
        // Both inputs select id, entryid, amt and locamt in the same order, so their columns line
        // up in the union.
        return bills.union(settles);
    }
}
