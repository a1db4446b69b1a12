/*
 * Aging source for ar_busbill bills, restored through the ar_settlerecord settle records, with the
 * source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 暂估应收单账龄实现
 */
public class BusArBillAcctageImpl extends AbstractSettleRecordAcctage {

    public BusArBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ar_busbill", "ar_settlerecord");
    }
}
