package kd.fi.arapcommon.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务埋点
 */
public class SettleBizMetricsHelper {

	private static final Log logger = LogFactory.getLog(SettleBizMetricsHelper.class);

	/**
	 * 记录一条埋点日志
	 *
	 * @param key      埋点标识
	 * @param app      应用
	 * @param costMs   耗时(毫秒)
	 * @param orgCount 组织数量
	 */
	public static void reportMetrics(String key, String app, long costMs, int orgCount) {
		logger.info("metrics key=" + key + ", app=" + app + ", costMs=" + costMs + ", orgCount=" + orgCount);
	}
}
