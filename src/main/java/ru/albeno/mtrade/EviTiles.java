/*
 * Icon and color helpers for tiles. tagName maps a view's tag, and name its visible text, to an
 * icon name; icon loads the matching drawable and places it beside or above the text, label and
 * tree apply that to one view or a hierarchy, and surface lightens dark bluish colors.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public final class EviTiles {
    /** Осветляет тёмные синеватые фоны, кроме перечисленных цветов. */
    public static int surface(int color) {
        if (color == 0xFF344B64 || color == 0xFF3C536E ||
                color == 0xFF293E55 || color == 0xFF627A92 || color == 0xFF3B6487) {
            return color;
        }
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Applies only to mostly opaque dark colors with blue >= green >= red. Example: 0xFF102030
        // (16, 32, 48, sum 96) becomes (46, 67, 86); the clamps matter for a blue near 250.
        if (Color.alpha(color) > 200 && b >= g && g >= r && r + g + b < 250) {
            return Color.argb(Color.alpha(color),
                    Math.min(255, r + 30), Math.min(255, g + 35), Math.min(255, b + 38));
        }
        return color;
    }

    public static void icon(TextView view, String name, int dp) {
        // Exceptions are swallowed, so a failed lookup never reaches the caller.
        try {
            Drawable drawable = null;
            if (name != null && name.length() > 0) {
                Context c = view.getContext();
                // Resource name is evi_max_official for max, otherwise evi_user_ plus the name; an
                // unknown name gives id 0 and a null drawable.
                int id = c.getResources().getIdentifier(
                        name.equals("max") ? "evi_max_official" : ("evi_user_" + name),
                        "drawable", c.getPackageName());
                if (id != 0) {
                    // mutate detaches the shared constant state, so later changes do not reach
                    // other drawables from the same resource.
                    drawable = c.getResources().getDrawable(id).mutate();
                    int px = EviModernUi.dp(c, dp);
                    drawable.setBounds(0, 0, px, px);
                }
            }
            String tag = String.valueOf(view.getTag());
            boolean invoiceAction = tag.equals("action_delete_closed_payments") ||
                    tag.equals("action_show_payments_stats") ||
                    tag.equals("create") || tag.equals("action_data_filter") ||
                    tag.equals("action_sort_orders");
            boolean main = tag.equals("evi_home_payments") || tag.equals("evi_home_new") ||
                    tag.equals("evi_nav_home") || tag.equals("evi_browse_clients") ||
                    tag.equals("evi_browse_goods") || tag.equals("evi_nav_exchange");
            // Action and main-navigation tags put the icon above the text at a fixed 22dp,
            // overriding the requested size; everything else gets a left icon.
            if ((invoiceAction || main) && drawable != null) {
                int px = EviModernUi.dp(view.getContext(), 22);
                drawable.setBounds(0, 0, px, px);
                view.setCompoundDrawables(null, drawable, null, null);
                view.setCompoundDrawablePadding(EviModernUi.dp(view.getContext(), 2));
            } else {
                // A null drawable here clears all compound drawables, removing any earlier icon.
                view.setCompoundDrawables(drawable, null, null, null);
                view.setCompoundDrawablePadding(EviModernUi.dp(view.getContext(), 5));
            }
        } catch (Exception ignored) {}
    }

    public static String name(CharSequence label) {
        // Russian-locale lower-casing; checks run in order and the first match wins. Example: "
        // Отправлено 5" trims to a "отправлено" prefix and returns sent; null or unmatched text
        // gives an empty string.
        String text = label == null ? "" : label.toString().trim()
                .toLowerCase(new Locale("ru", "RU"));
        if (text.equals("выбрать клиента")) return "clients";
        if (text.contains("избранн")) return "favorite";
        if (text.startsWith("новинк")) return "new";
        if (text.startsWith("создать") || text.startsWith("＋ создать") ||
                text.startsWith("+ создать")) return "create";
        if (text.startsWith("отбор") || text.startsWith("фильтр")) return "filter";
        if (text.startsWith("сортир") || text.startsWith("а–я") || text.startsWith("а-я")) return "sort";
        if (text.startsWith("к отправке")) return "pending";
        if (text.startsWith("отправлено") || text.startsWith("продажи")) return "sent";
        if (text.startsWith("возврат")) return "refund";
        if (text.startsWith("платеж")) return "payments";
        if (text.startsWith("настройк")) return "settings";
        return "";
    }

    public static String tagName(Object tag) {
        // String.valueOf turns a null tag into "null", which matches nothing, so untagged views
        // get an empty string.
        String t = String.valueOf(tag);
        if (t.equals("evi_docs_home")) return "docs";
        if (t.equals("evi_nav_home")) return "home";
        if (t.equals("evi_browse_clients")) return "clients";
        if (t.equals("evi_browse_goods")) return "goods";
        if (t.equals("evi_nav_exchange")) return "exchange";
        if (t.equals("action_delete_closed_payments")) return "clear";
        if (t.equals("action_show_payments_stats")) return "stats";
        if (t.equals("settings")) return "settings";
        if (t.equals("create")) return "create";
        if (t.equals("action_data_filter")) return "filter";
        if (t.equals("action_sort_orders") || t.equals("evi_goods_sort")) return "sort";
        if (t.equals("evi_pending_card")) return "pending";
        if (t.equals("evi_sent_card")) return "sent";
        if (t.equals("evi_refund_card")) return "refund";
        if (t.equals("evi_home_payments")) return "payments";
        if (t.equals("evi_home_new")) return "new";
        return "";
    }

    /**
     * Unlike tree, falls back to the visible text, then uses a 24dp icon, turns off all caps and
     * copies the text into the content description; with no name nothing changes.
     */
    public static void label(TextView view) {
        String name = tagName(view.getTag());
        if (name.length() == 0) name = name(view.getText());
        if (name.length() > 0) {
            icon(view, name, 24);
            view.setAllCaps(false);
            view.setContentDescription(view.getText());
        }
    }

    /**
     * Depth-first walk that sets icons from tags only; the root is checked as both a TextView and
     * a ViewGroup.
     */
    public static void tree(View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            String name = tagName(text.getTag());
            if (name.length() > 0) {
                icon(text, name, name.equals("settings") ? 28 : 22);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) tree(group.getChildAt(i));
        }
    }
}
