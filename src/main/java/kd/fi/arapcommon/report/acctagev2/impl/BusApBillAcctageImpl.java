/*
 * Aging source for ap_busbill bills, restored through the ap_settlerecord settle records, with the
 * source block filtered by id.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 暂估应付单账龄实现
 */
public class BusApBillAcctageImpl extends AbstractSettleRecordAcctage {

    public BusApBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx, "ap_busbill", "ap_settlerecord");
    }
}
