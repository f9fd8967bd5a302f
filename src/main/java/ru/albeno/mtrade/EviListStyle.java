/*
 * Styles list rows. product picks a row background drawable and shows or hides the stock badge
 * from the cursor's folder flag and quantity. rowColor either clears the background or sets a
 * rounded, tinted one.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Оформление строк списков номенклатуры. */
public final class EviListStyle {

    public static void product(View row, Cursor item) {
        Context o = row.getContext();
        View badge = row.findViewById(EviSheet.res(o, "evi_stock_badge", "id"));
        // The badge is hidden first, so it is shown only for a row that this call marks
        // unavailable.
        if (badge != null) badge.setVisibility(View.GONE);
        int folder = item.getColumnIndex("isFolder");
        String role = "evi_item_card";
        // Folders always get the card style. Other items with a non-null quantity of at most
        // 0.0001, such as 0 or a negative value, become unavailable; a missing or NULL quantity
        // keeps the card style.
        if (!(folder >= 0 && item.getInt(folder) == 1)) {
            int quantity = item.getColumnIndex("nom_quantity");
            if (quantity >= 0 && !item.isNull(quantity) &&
                    !(item.getDouble(quantity) > 0.0001)) {
                role = "evi_item_unavailable";
                if (badge != null) badge.setVisibility(View.VISIBLE);
            }
        }
        row.setBackgroundResource(EviSheet.res(o, role, "drawable"));
    }

    public static void rowColor(View row, int color) {
        if (color == 0) { row.setBackgroundDrawable(null); return; }
        GradientDrawable shape =
                new GradientDrawable();
        Context o = row.getContext();
        shape.setCornerRadius(EviSheet.dp(o, 6));
        // Gray maps to the mtField theme colour. Any other colour keeps its RGB and gets alpha
        // 0x28; for example, 0xffff0000 becomes 0x28ff0000.
        shape.setColor(color == Color.GRAY ? EviSheet.color(
                o, "mtField", 0xff231738) : (color & 0x00ffffff) | 0x28000000);
        row.setBackgroundDrawable(shape);
    }
}
