/*
 * Aging source for cas_recbill bills, restored through the ar_settlerecord settle records, with
 * the source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 收款单账龄实现
 */
public class RecBillAcctageImpl extends AbstractSettleRecordAcctage {

    public RecBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "cas_recbill", "ar_settlerecord");
    }
}
