package ru.albeno.mtrade;

import java.util.Locale;

public final class NumberFormatter {
    public static String format(double value, String pattern) {
        return String.format(Locale.US, pattern, value);
    }
}
