/* Stands in for the platform's distributed job: outputs registered on its data sets are run by commit. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

	private final Map<String, DataSetX> registered = new HashMap<>();

	private final Map<String, DataSetX> committed = new HashMap<>();

	public DataSetX fromInput(DataSet dataSet) {
		List<Object[]> rows = new ArrayList<>();
		int size = dataSet.getRowMeta().getFieldNames().length;
		for (Row row : dataSet) {
			Object[] values = new Object[size];
			for (int i = 0; i < size; i++) {
				values[i] = row.get(i);
			}
			rows.add(values);
		}
		return new DataSetX(this, dataSet.getRowMeta().getFieldNames(), rows);
	}

	void register(DataSetOutput output, DataSetX dataSetX) {
		registered.put(output.getId(), dataSetX);
	}

	/**
	 * This stub ignores the timeout and runs nothing; the platform's commit runs the job and waits
	 * up to that timeout.
	 */
	public void commit(long timeout, TimeUnit unit) {
		committed.putAll(registered);
		registered.clear();
	}

	public DataSet readDataSet(String outputId) {
		return committed.remove(outputId).toDataSet();
	}
}
