/* Stands in for the report framework's group plan: the key columns rows are grouped by. */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.ArrayList;
import java.util.Collection;

public class GroupPlan {

	private final Collection<String> keyCols = new ArrayList<>();

	public Collection<String> getKeyCols() {
		return keyCols;
	}
}
