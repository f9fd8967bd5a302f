package ru.albeno.mtrade;

/** True for a finite positive value. */
public final class EviOverdueRules {
	public static boolean overdue(double daysLeft) {
		// Zero is not overdue; NaN and infinities never are.
		return daysLeft > 0 && !Double.isNaN(daysLeft) && !Double.isInfinite(daysLeft);
	}
}
