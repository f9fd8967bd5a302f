package ru.albeno.mtrade;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Stable, predictable orders for the field-receivables lists. */
public final class EviPaymentSort {
	public interface Values<T> {
		String key(T value);

		String name(T value);

		/**
		 * The default "" makes mode 3 fall through to the name order.
		 */
		default String agreement(T value) {
			return "";
		}

		double past(T value);
	}

	public static int safe(int value) {
		// Values outside 0–3 fall back to mode 0.
		return value < 0 || value > 3 ? 0 : value;
	}

	/**
	 *  Mode 0: by past amount descending, mode 2: by name descending,
	 *  mode 3: by agreement first; otherwise by name. Ties fall back to name,
	 *  past amount descending and key.
	 */
	public static <T> void sort(final List<T> values, final int mode, final Values<T> source) {
		final Collator names = Collator.getInstance(new Locale("ru", "RU"));
		// Secondary strength ignores case but keeps accent differences.
		names.setStrength(Collator.SECONDARY);
		Collections.sort(values, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				if (mode == 3) {
					int c = names.compare(source.agreement(a), source.agreement(b));
					if (c != 0) return c;
				}
				if (mode == 0) {
					int c = Double.compare(source.past(b), source.past(a));
					if (c != 0) return c;
				}
				int c = names.compare(source.name(a), source.name(b));
				// Mode 2 reverses only the name order; the later tie-breakers keep their
				// direction.
				if (mode == 2) c = -c;
				if (c != 0) return c;
				c = Double.compare(source.past(b), source.past(a));
				if (c != 0) return c;
				// The key comparison gives a total order when name and amount tie.
				return source.key(a).compareTo(source.key(b));
			}
		});
	}
}
