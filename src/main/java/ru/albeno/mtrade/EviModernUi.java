/*
 * Builds the dark rounded-card styling for dialogs, buttons and catalog rows, and holds the goods
 * list's sort and packaging-tab state. goods wires a sort toggle and six tagged packaging tabs. A
 * click flips the static alphabet flag or stores a per-activity tab in a weak map, restyles the
 * tabs, and reflectively invokes the activity's onSharedPreferenceChanged. When the list is
 * rebuilt, order rewrites the SQL sort and filterCursor wraps the cursor according to that state.
 * decorateProduct then styles each row from its cursor columns.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

/** Shared visual helpers. */
public final class EviModernUi {
	/**
	 * Global rather than per activity: the sort button toggles it and order reads it, so it
	 * affects every list whose sort goes through order.
	 */
	public static boolean alphabet = false;
	/**
	 * Weak keys let a destroyed activity's tab be dropped without explicit cleanup; an activity
	 * with no entry is treated as tab 0 (all).
	 */
	private static final WeakHashMap<Activity, Integer> packFilters = new WeakHashMap<Activity, Integer>();
	/**
	 * The fill is passed through EviTiles.surface before use; callers such as packButtons and
	 * decorateProduct override the 18dp radius or the stroke afterwards.
	 */
	static GradientDrawable bg(Context c, int fill) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(EviTiles.surface(fill));
		d.setCornerRadius(dp(c, 18));
		d.setStroke(dp(c, 1), 0xff627a92);
		return d;
	}

	/**
	 * Rounds to the nearest pixel: at density 2.625, dp(c, 18) = (int) (47.25 + 0.5) = 47.
	 */
	static int dp(Context c, int v) {
		return (int) (c.getResources().getDisplayMetrics().density * v + .5f);
	}

	static LinearLayout body(Context c) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setPadding(dp(c, 20), dp(c, 18), dp(c, 20), dp(c, 18));
		l.setBackground(bg(c, 0xff17283c));
		return l;
	}

	static Button button(Context c, String t) {
		Button b = new Button(c);
		b.setText(t);
		b.setTextColor(0xffdce8f4);
		b.setTextSize(14);
		b.setBackground(bg(c, 0xff244565));
		EviTiles.label(b);
		return b;
	}

	static Dialog dialog(Context c) {
		Dialog d = new Dialog(c);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return d;
	}

	static void size(Dialog d, Context c) {
		// The width leaves 16dp on each side but is capped at 480dp, so a 360dp-wide screen gets
		// 328dp and a wide tablet gets 480dp.
		d.getWindow().setLayout(Math.min(c.getResources().getDisplayMetrics().widthPixels - dp(c, 32), dp(c, 480)),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	static TextView text(Context c, String t, int sp) {
		TextView v = new TextView(c);
		v.setText(t);
		v.setTextSize(sp);
		v.setTextColor(0xffdce8f4);
		v.setPadding(0, 0, 0, dp(c, 12));
		// Only texts shorter than 32 characters are passed to EviTiles.label; t must not be null.
		if (t.length() < 32)
			EviTiles.label(v);
		return v;
	}

	public static String order(String sort) {
		// Sorts that do not mention isFolder pass through unchanged. Otherwise folders are put
		// first by the CASE expression. With alphabet on, the rest of the sort is dropped for
		// descr with localized collation. Otherwise only the text "isFolder," is removed, so
		// "isFolder, descr" becomes "CASE WHEN isFolder=1 THEN 0 ELSE 1 END,  descr".
		if (!sort.contains("isFolder"))
			return sort;
		return alphabet ? "CASE WHEN isFolder=1 THEN 0 ELSE 1 END, descr COLLATE LOCALIZED"
				: "CASE WHEN isFolder=1 THEN 0 ELSE 1 END, " + sort.replace("isFolder,", "");
	}

	static int packFilter(Activity a) {
		Integer v = packFilters.get(a);
		return v == null ? 0 : v.intValue();
	}

	static void refresh(Activity a) {
		try {
			// getMethod finds only public methods, and any failure is swallowed, so an activity
			// without that listener method simply is not refreshed.
			a.getClass().getMethod("onSharedPreferenceChanged", SharedPreferences.class, String.class)
					.invoke(a, PreferenceManager.getDefaultSharedPreferences(a),
							"nomenclature_only_current_level");
		} catch (Exception e) {
		}
	}

	public static Cursor filterCursor(Activity a, Cursor source) {
		// Folder binding runs before the null check, so it happens even for a null source.
		EviGoodsFolders.bind(a);
		int filter = packFilter(a);
		if (source == null)
			return null;
		// Tab 0 with hierarchy on gives EviCatalogCursor, tab 0 without it keeps the source, and
		// any other tab gives EviPackagingCursor. The result then always goes through
		// EviExtras.filter.
		Cursor out = filter == 0 && EviGoodsFolders.hierarchy(a) ? new EviCatalogCursor(source) : filter == 0 ? source : new EviPackagingCursor(source, filter);
		return EviExtras.filter(a, out, false);
	}

	static void packButtons(final Activity a) {
		View root = a.getWindow().getDecorView();
		// Tag indexes 0–5 match EviPackagingRules.LABELS. Views that are missing or are not
		// TextViews are skipped.
		for (int i = 0; i < 6; i++) {
			View v = root.findViewWithTag("evi_pack_" + i);
			if (!(v instanceof TextView))
				continue;
			final TextView tv = (TextView) v;
			boolean selected = packFilter(a) == i;
			GradientDrawable d = bg(a, selected ? 0xff294b65 : 0xff182b3e);
			d.setCornerRadius(dp(a, 12));
			// Tab 0 has its own highlight colors; tabs 1–5 take their packaging accent from
			// EviPackagingRules.color.
			d.setStroke(dp(a, 1), selected ? (i == 0 ? 0xff9bc9ec : EviPackagingRules.color(i)) : 0xff33485d);
			tv.setBackground(d);
			tv.setTextColor(selected ? (i == 0 ? 0xffe0edf8 : EviPackagingRules.color(i)) : 0xffa9bdcf);
			tv.setSelected(selected);
			// Appends ", выбрано" so accessibility services announce the selected tab.
			tv.setContentDescription(EviPackagingRules.LABELS[i] + (selected ? ", выбрано" : ""));
		}
	}

	public static void goods(final Activity a) {
		final View v = a.getWindow().getDecorView().findViewWithTag("evi_goods_sort");
		if (v != null) {
			((TextView) v).setText(alphabet ? "А–Я ✓" : "А–Я");
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alphabet = !alphabet;
					((TextView) v).setText(alphabet ? "А–Я ✓" : "А–Я");
					refresh(a);
				}
			});
		}
		for (int i = 0; i < 6; i++) {
		    // The loop index is copied into a final local because the anonymous listener captures
		    // it.
		    final int tab = i;
            View b = a.getWindow().getDecorView().findViewWithTag("evi_pack_" + i);
            if (b != null)
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						EviModernUi.packFilters.put(a, tab);
						packButtons(a);
						refresh(a);
					}
				});
		}
		// Initial styling, so the stored selection shows before any click.
		packButtons(a);
		EviGoodsFolders.bind(a);
		EviExtras.bind(a);
	}

	static String value(Cursor c, String n) {
		int i = c.getColumnIndex(n);
		// A missing column and an SQL NULL both yield "", so callers never receive null.
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}
	static int themed(Context c, String n, int f) {
		TypedValue v = new TypedValue();
		// The theme attribute is looked up by name. An unknown name (id 0) or an unresolved
		// attribute returns the fallback f. A reference is resolved as a color resource; otherwise
		// the raw data is used.
		int id = c.getResources().getIdentifier(n, "attr", c.getPackageName());
		if (id == 0 || !c.getTheme().resolveAttribute(id, v, true))
			return f;
		return v.resourceId != 0 ? c.getResources().getColor(v.resourceId) : v.data;
	}

	/** Adds the explicit packaging marker to every catalog row. */
	public static void decorateProduct(View v, Cursor c) {
		final Context ctx = v.getContext();
		View badge = v.findViewWithTag("evi_package_label");
		// A row counts as a folder only when its isFolder text is exactly "1".
		final boolean folder = "1".equals(value(c, "isFolder"));
		int kind = EviPackagingRules.type(value(c, "descr"), value(c, "edIzm"));
		String qty = value(c, "nom_quantity");
		boolean inStock;
		try {
			// An empty quantity counts as in stock, values up to 1e-4 count as none, and
			// unparseable text counts as in stock.
			inStock = qty.length() == 0 || Double.parseDouble(qty) > 1e-4;
		} catch (Exception e) {
			inStock = true;
		}
		int color = EviPackagingRules.color(kind);
		int surface = inStock ? themed(ctx, "mtSurface", 0xff192a3e) : themed(ctx, "mtField", 0xff1d2b3b);
		GradientDrawable d = bg(ctx, surface);
		d.setCornerRadius(dp(ctx, 14));
		// Folders and out-of-stock rows get the neutral themed stroke. Other rows use the
		// packaging accent at alpha 0x66; for a can, 0xff78c5f4 becomes 0x6678c5f4.
		d.setStroke(dp(ctx, 1), folder || !inStock ? themed(ctx, "mtStroke", 0xff627a92) : (0x66000000 | (color & 0x00ffffff)));
		v.setBackground(d);
		if (badge instanceof TextView) {
			TextView label = (TextView) badge;
			label.setVisibility(folder ? View.GONE : View.VISIBLE);
			label.setText(EviPackagingRules.LABELS[kind].toUpperCase(new Locale("ru", "RU")));
			label.setTextColor(inStock ? color : themed(ctx, "mtSecondary", 0xffa6b5c7));
			GradientDrawable badgeBg = new GradientDrawable();
			badgeBg.setCornerRadius(dp(ctx, 6));
			// The badge fill uses the same accent hue at alpha 0x22.
			badgeBg.setColor(0x22000000 | (color & 0x00ffffff));
			label.setBackground(badgeBg);
			label.setContentDescription(
					kind == 5 ? "Упаковка не определена по названию" : "Упаковка: " + EviPackagingRules.LABELS[kind]);
		}
		/* Clear nested row backgrounds so the card keeps one uniform frame. */
		for (String id : new String [] { "layoutNomenclatureGroup", "LinearLayoutNomenclatureList_1", "LinearLayoutNomenclatureList_2", "linearLayoutSumQuantity2" }) {
			View child = v.findViewById(ctx.getResources().getIdentifier(id, "id", ctx.getPackageName()));
			// The child != v guard keeps the card's own background when an id resolves to the row
			// itself.
			if (child != null && child != v) child.setBackgroundDrawable(null);
		}
		EviGoodsFolders.decorate(v, c);
		EviExtras.decorateProduct(v, c);
	}
	public static void productColor(View v, int hex) {
		// Zero clears the background. The three listed grays map to the darker fill, and every
		// other color to the standard fill, so the exact hue is not shown.
		if (hex == 0)
			v.setBackgroundDrawable(null);
		else{
			boolean dark = hex == 0xff888888 || hex == 0xff808080 || hex == 0xff777777;
			v.setBackground(bg(v.getContext(), dark ? 0xff1d2b3b : 0xff203349));
		}
	}
}
