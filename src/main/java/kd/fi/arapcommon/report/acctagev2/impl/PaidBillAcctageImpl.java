/*
 * Aging source for ap_paidbill bills, restored through the ap_settlerecord settle records, with
 * the source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 付款处理单账龄实现
 */
public class PaidBillAcctageImpl extends AbstractSettleRecordAcctage {

    public PaidBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ap_paidbill", "ap_settlerecord");
    }
}
