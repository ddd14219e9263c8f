/*
 * Sorts Long values in descending order by swapping the operands of compareTo. If either value is
 * null, the pair compares as equal.
 */
package app.meta;

import com.ixreza.netdata.AgentMetrics;

import java.util.Comparator;

public final class ReverseLongComparator implements Comparator {

	public ReverseLongComparator(AgentMetrics metrics) {
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		Long m1 = (Long) lhs;
		Long m2 = (Long) rhs;
		if (m1 != null && m2 != null) {
			return m2.compareTo(m1);
		} else {
			return 0;
		}
	}
}
