/*
 * Aging source for cas_paybill bills, restored through the ap_settlerecord settle records, with
 * the source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 付款单账龄实现
 */
public class PayBillAcctageImpl extends AbstractSettleRecordAcctage {

    public PayBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "cas_paybill", "ap_settlerecord");
    }
}
