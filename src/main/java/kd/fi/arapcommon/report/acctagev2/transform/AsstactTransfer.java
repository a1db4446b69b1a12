/*
 * Replaces each row's asstact id with the name found in the entity named by the row's asstacttype.
 * Rows that lack either value are left unchanged.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 往来单位转换：往来单位id换成往来单位类型(bd_customer、bd_supplier、bos_user)对应实体中的名称
 */
public class AsstactTransfer implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcDataSetX) {
		// Cache for one doTransform call, keyed by type and id such as bd_customer_1, so each
		// distinct asstact is queried only once.
		Map<String, Object> names = new HashMap<>();
		return srcDataSetX.map(srcDataSetX.getRowMeta().getFieldNames(), row -> {
			Object asstact = row.get("asstact");
			String asstactType = (String) row.get("asstacttype");
			if (asstact != null && StringUtils.isNotBlank(asstactType)) {
				row.put("asstact", names.computeIfAbsent(asstactType + "_" + asstact, key -> {
					DynamicObject obj = QueryServiceHelper.queryOne(asstactType, "name", new QFilter[] { new QFilter("id", "=", asstact) });
					// When no record has that id, the id itself stays in the asstact column.
					return obj == null ? asstact : obj.get("name");
				}));
			}
		});
	}
}
