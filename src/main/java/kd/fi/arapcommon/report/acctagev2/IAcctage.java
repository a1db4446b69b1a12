/*
 * Hook through which a bill implementation adjusts its source block configuration.
 */
package kd.fi.arapcommon.report.acctagev2;

import kd.bplat.scmc.report.conf.SrcBlockConf;

/**
 * 账龄报表单据实现
 */
public interface IAcctage {

    void modifyBlock(SrcBlockConf blockConf);
}
