/*
 * Aging source for ar_finarbill bills, restored through ar_settlerecord. Its source block filter
 * comes from the shared financial bill filter, which is given billtype as the bill type field.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 财务应收单账龄实现
 */
public class FinArBillAcctageImpl extends AbstractSettleRecordAcctage {

    public FinArBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ar_finarbill", "ar_settlerecord");
    }

    @Override
    protected QFilter getSrcBlockFilter(Set<Long> pks) {
        return getFinArApBillCommonFilter(pks, "billtype");
    }
}
