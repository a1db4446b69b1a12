/*
 * Stands in for the report framework's source block: one source entity, its filter, the map from
 * report column to source field path, and the transforms run on its rows.
 */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SrcBlockConf {

	private final String srcEntity;

	private QFilter dataFs;

	private final Map<String, String> repoColFullSrcColMap = new HashMap<>();

	private boolean allowNotMatch;

	private final List<IDataXTransform> dataTransform = new ArrayList<>();

	public SrcBlockConf(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	public Map<String, String> getRepoColFullSrcColMap() {
		return repoColFullSrcColMap;
	}

	public void setAllowNotMatch(boolean allowNotMatch) {
		this.allowNotMatch = allowNotMatch;
	}

	public List<IDataXTransform> getDataTransform() {
		return dataTransform;
	}
}
