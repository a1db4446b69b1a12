/*
 * Aging source for ar_receivedbill bills, restored through the ar_settlerecord settle records,
 * with the source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 收款处理单账龄实现
 */
public class ReceivedBillAcctageImpl extends AbstractSettleRecordAcctage {

    public ReceivedBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ar_receivedbill", "ar_settlerecord");
    }
}
