/*
 * Stands in for the report framework's data context: the report's definition and entity, its
 * params, filters and columns, the group plan and the job that runs the data sets.
 */
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {

	private final ReportConf reportConf;

	private final String reportEntity;

	private final Map<String, Object> params = new HashMap<>();

	private boolean showBlockEntity = true;

	private List<QFilter> fixedFs;

	private final Set<String> showQtyCols = new HashSet<>();

	private Set<String> sumQtyCols4Count = new HashSet<>();

	private final GroupPlan groupPlan = new GroupPlan();

	private final JobSession currentJob = new JobSession();

	public ReportDataCtx(ReportConf reportConf, String reportEntity) {
		this.reportConf = reportConf;
		this.reportEntity = reportEntity;
	}

	public ReportConf getReportConf() {
		return reportConf;
	}

	public String getReportEntity() {
		return reportEntity;
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	public void setShowBlockEntity(boolean showBlockEntity) {
		this.showBlockEntity = showBlockEntity;
	}

	public List<QFilter> getFixedFs() {
		return fixedFs;
	}

	public void setFixedFs(List<QFilter> fixedFs) {
		this.fixedFs = fixedFs;
	}

	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	public Set<String> getSumQtyCols4Count() {
		return sumQtyCols4Count;
	}

	public void setSumQtyCols4Count(Set<String> sumQtyCols4Count) {
		this.sumQtyCols4Count = sumQtyCols4Count;
	}

	public GroupPlan getGroupPlan() {
		return groupPlan;
	}

	public JobSession getCurrentJob() {
		return currentJob;
	}
}
