package ru.albeno.mtrade;

import java.util.Locale;

/** Document weights in kilograms, summed for the statistics. */
public final class EviSalesWeight {
    public static final class Total {
        double kg;

        /** Adds a weight in kg; a blank or unreadable value adds nothing. */
        public void add(String weight) {
            try {
                double value = Double.parseDouble(weight.trim().replace(',', '.'));
                if (!Double.isNaN(value) && !Double.isInfinite(value)) kg += value;
            } catch (Exception ignored) {}
        }

        /** Short form for a card: kilograms, or tonnes from 1000 kg. */
        public String compact() {
            return kg >= 1000 ? String.format(new Locale("ru", "RU"), "%.1f т", kg / 1000) : String.format(new Locale("ru", "RU"), "%.0f кг", kg);
        }

        public String full() {
            return String.format(new Locale("ru", "RU"), "Вес: %,.3f кг", kg);
        }
    }
}
