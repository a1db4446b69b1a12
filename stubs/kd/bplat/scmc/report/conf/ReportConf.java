/* Stands in for the report framework's report definition: its source blocks and job time-out. */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

public class ReportConf {

	private final List<SrcBlockConf> srcBlockConf = new ArrayList<>();

	public List<SrcBlockConf> getSrcBlockConf() {
		return srcBlockConf;
	}

	/** Minutes a job may run. */
	public int getTimeOut() {
		return 30;
	}
}
