/* Stands in for the report framework's transform of a distributed data set. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcDataSetX);
}
