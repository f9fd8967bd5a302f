/*
 * Maps a row's description and unit to a packaging index into LABELS (1 can, 2 keg, 3 glass, 4
 * PET, 5 other). Index 0 ("Все") serves only as the all-rows filter. Also supplies each type's
 * accent color.
 */
package ru.albeno.mtrade;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 *  Classifies catalog rows by packaging type from the description and unit.
 *  The order of checks is significant: a keg match wins over the other types.
 */
public final class EviPackagingRules {
	public static final String[] LABELS = {"Все", "Ж/Б", "Кега", "Стекло", "ПЭТ", "Прочее"};
	/**
	 * Text is lowercased first, so the patterns list only lowercase forms. The lookbehind requires
	 * a match to start a word.
	 */
	private static final Pattern CAN = Pattern.compile("(?<![а-яa-z])(?:ж\\s*[/.-]\\s*б|жестян|железн|алюминиев|банка|банке)");
	private static final Pattern GLASS = Pattern.compile("(?<![а-яa-z])(?:ст\\s*[/.-]\\s*б|стекл)");
	/**
	 * PET must stand as a whole word, because both lookarounds reject adjacent letters.
	 */
	private static final Pattern PET = Pattern.compile("(?<![а-яa-z])(?:пэт|пет|pet)(?![а-яa-z])");
	private static final Pattern KEG = Pattern.compile("(?<![а-яa-z])(?:кег(?:а|и|е|у|ах|ами|ов)?|kegs?)(?![а-яa-z])");

	public static int type(String descr, String unit) {
		String text = (descr == null ? "" : descr).toLowerCase(new Locale("ru", "RU"));
		if (KEG.matcher(text).find())
			return 2;
		if (CAN.matcher(text).find())
			return 1;
		if (GLASS.matcher(text).find())
			return 3;
		if (PET.matcher(text).find())
			return 4;
		// The unit is checked only for keg, and only after the description matched nothing. A
		// description with "банка" and the unit "кега" gives 1.
		if (KEG.matcher((unit == null ? "" : unit).toLowerCase(new Locale("ru", "RU"))).find())
			return 2;
		return 5;
	}

	public static boolean include(int filter, boolean folder, String descr, String unit) {
		// Folders pass every tab.
		return filter == 0 || folder || type(descr, unit) == filter;
	}

	public static int color(int type) {
		switch (type) {
		case 1:
			return 0xff78c5f4;
		case 2:
			return 0xfff2bd65;
		case 3:
			return 0xff68d3c3;
		case 4:
			return 0xffb6a0ed;
		default:
			return 0xffa6b5c7;
		}
	}
}
