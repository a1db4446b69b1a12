/* Stands in for the platform's data set output: a handle under which a job's rows are read back. */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

	private final String id = UUID.randomUUID().toString();

	public DataSetOutput(RowMeta rowMeta) {
	}

	public String getId() {
		return id;
	}
}
