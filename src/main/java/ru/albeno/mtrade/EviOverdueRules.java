package ru.albeno.mtrade;

/** True for a finite positive value. */
public final class EviOverdueRules {
	public static boolean overdue(double pastDue) {
		// Zero is not overdue; NaN and infinities never are.
		return pastDue > 0 && !Double.isNaN(pastDue) && !Double.isInfinite(pastDue);
	}
}
