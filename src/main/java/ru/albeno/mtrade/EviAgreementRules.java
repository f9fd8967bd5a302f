/*
 * Normalises agreement names for filtering, so that blank names share one placeholder label and
 * names differing only in letter case share one key. A selected key is compared against each
 * name's key, and names builds the de-duplicated, Russian-sorted list to choose from.
 */
package ru.albeno.mtrade;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers for client-agreement filtering. */
public final class EviAgreementRules {

  public static String label(String agreementName) {
    // Null and whitespace-only names both become the placeholder label.
    String safe = agreementName == null ? "" : agreementName.trim();
    return safe.length() == 0 ? "Договор не указан" : safe;
  }

  public static String key(String agreementName) {
    // Russian-locale lowercasing makes " Договор А " and "договор а" give the same key.
    return label(agreementName).toLowerCase(new Locale("ru", "RU"));
  }

  public static boolean matches(String selectedAgreementKey, String agreementName) {
    // A null or empty selection means no filter, so every name matches.
    return selectedAgreementKey == null
        || selectedAgreementKey.length() == 0
        || selectedAgreementKey.equals(key(agreementName));
  }

  /** Stable Russian alphabetical list of unique agreement labels. */
  public static List<String> names(Collection<String> rawNames) {
    Map<String, String> unique = new LinkedHashMap<String, String>();
    Iterator<String> iterator = rawNames.iterator();
    while (iterator.hasNext()) {
      String raw = iterator.next();
      // The first spelling seen for a key is the one kept as its label.
      if (!unique.containsKey(key(raw))) {
        unique.put(key(raw), label(raw));
      }
    }
    List<String> values = new ArrayList<String>(unique.values());
    final Collator collator = Collator.getInstance(new Locale("ru", "RU"));
    // SECONDARY strength orders accents but ignores case differences. Collections.sort is stable,
    // so labels the collator ranks equal keep first-seen order.
    collator.setStrength(Collator.SECONDARY);
    Collections.sort(values, new Comparator<String>() {
      @Override public int compare(String a, String b) { return collator.compare(a, b); }
    });
    return values;
  }
}
