/* Stands in for the report framework's transform of the result data set. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

	DataSet doTransform(DataSet srcDataSet);
}
