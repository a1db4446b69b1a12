/*
 * Aging source for ap_finapbill bills, restored through ap_settlerecord. Its source block filter
 * comes from the shared financial bill filter, which is given billtypeid as the bill type field.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 财务应付单账龄实现
 */
public class FinApBillAcctageImpl extends AbstractSettleRecordAcctage {

    public FinApBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ap_finapbill", "ap_settlerecord");
    }

    @Override
    protected QFilter getSrcBlockFilter(Set<Long> pks) {
        return getFinArApBillCommonFilter(pks, "billtypeid");
    }
}
