/*
 * Sorts a Vector in place, in ascending order of its elements' toString() values, by recursive
 * quicksort that splits each range at the index partition returns.
 */
package org.dordetix.specmail;

import java.util.Vector;

public class QuickSort {
	private Vector v;

	public synchronized void sort(Vector v) {
		int ub = v.size();
		if (ub > 1) {
			this.v = v;
			quicksort(0, ub - 1);
		}
	}

	private void quicksort(int lb, int ub) {
		int m;

		if (lb < ub) {
			m = partition(lb, ub);
			quicksort(lb, m);
			quicksort(m + 1, ub);
		}
	}

	private int partition(int lb, int ub) {
		String pivot, t;

		for (;;) { // infinite loop
			// The pivot is reread from the current left bound on each pass, so it can change after
			// a swap.
			pivot = v.elementAt(lb).toString();
			while (lb < ub && compareElementAt(lb, pivot) < 0)
				lb++;
			while (ub > lb && compareElementAt(ub, pivot) >= 0)
				ub--;
			if (lb < ub) {
				t = v.elementAt(lb).toString();
				v.setElementAt(v.elementAt(ub), lb);
				v.setElementAt(t, ub);
			} else
				return ub;
		}
	}

	private int compareElementAt(int i, String s) {
		return (v.elementAt(i).toString().compareTo(s));
	}
}
