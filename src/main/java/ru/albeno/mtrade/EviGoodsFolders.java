/*
 * Adds folder-style browsing to the nomenclature list of NomenclatureActivity. hierarchy decides,
 * from the pack filter and field E read by reflection, whether folder mode applies. open and back
 * then move the selection of y among the entries of A, while bind and decorate set up the back
 * button and each row's look. Reflection or cast failures are caught and become false or no
 * change, so an activity without the expected fields simply loses the behavior rather than
 * crashing.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class EviGoodsFolders {
    /**
     * Reads a field declared on the owner's own class, bypassing access checks; a field declared
     * only in a superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static String str(Object owner, String name) throws Exception {
        Object value = field(owner, name);
        return value == null ? null : value.toString();
    }

    public static boolean hierarchy(Activity activity) {
        try {
            // Folder mode needs filter 0 and E equal to the empty string; a null E or any
            // exception gives false.
            return EviModernUi.packFilter(activity) == 0 && "".equals(str(activity, "E"));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True only when folder mode is off and category is true.
     */
    public static boolean currentLevel(Activity activity, boolean category) {
        return !hierarchy(activity) && category;
    }

    /**
     * Returns the selection unchanged; the activity is not consulted.
     */
    public static String rootSelection(Activity activity, String selection) {
        return selection;
    }

    public static String childSelection(Activity activity, String selection) {
        return selection;
    }

    public static String stockSelection(Activity activity, String selection) {
        return selection;
    }

    static boolean select(Activity activity, String id) {
        try {
            NomenclatureActivity nomenclature = (NomenclatureActivity) activity;
            for (int i = 0; i < nomenclature.A.size(); i++) {
                String current = nomenclature.A.get(i).a;
                // Null-aware match, so a null id selects the first entry whose a is also null;
                // only the first match is used.
                if (id == null ? current == null : id.equals(current)) {
                    nomenclature.y.setSelection(i);
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.w("EviTradeFolders", "Folder selection", ex);
        }
        return false;
    }

    public static boolean open(Activity activity, AdapterView<?> parent, int position) {
        if (!hierarchy(activity)) {
            return false;
        }
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Cursor)) {
            return false;
        }
        Cursor c = (Cursor) item;
        int folder = c.getColumnIndex("isFolder");
        int id = c.getColumnIndex("nomenclature_id");
        // Rows lacking either column, or whose isFolder is not 1, return false.
        if (folder < 0 || id < 0 || c.getInt(folder) != 1) {
            return false;
        }
        // Returns true even when select finds no matching entry.
        select(activity, c.getString(id));
        return true;
    }

    public static boolean back(Activity activity) {
        try {
            NomenclatureActivity nomenclature = (NomenclatureActivity) activity;
            if (nomenclature.A == null || nomenclature.y == null) {
                return false;
            }
            int selected = nomenclature.y.getSelectedItemPosition();
            // Parallel arrays of each entry's a and b, indexed like A, as
            // EviFolderNavigationRules.parent expects.
            String[] nodes = new String[nomenclature.A.size()];
            String[] parents = new String[nomenclature.A.size()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = nomenclature.A.get(i).a;
                parents[i] = nomenclature.A.get(i).b;
            }
            int target = EviFolderNavigationRules.parent(nodes, parents, selected);
            // A negative result or the current position means there is no level to move up to.
            if (target < 0 || target == selected) {
                return false;
            }
            nomenclature.y.setSelection(target);
            return true;
        } catch (Exception ex) {
            Log.w("EviTradeFolders", "Parent navigation", ex);
            return false;
        }
    }

    public static void bind(final Activity activity) {
        View button = activity.getWindow().getDecorView().findViewWithTag("evi_folder_back");
        if (button == null) {
            return;
        }
        // Defaults to root, so if B cannot be read the button stays hidden.
        boolean root = true;
        try {
            root = EviFolderNavigationRules.root(str(activity, "B"));
        } catch (Exception ignored) {
        }
        button.setVisibility(root ? View.GONE : View.VISIBLE);
        // The result of back is ignored; a click with no parent does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                back(activity);
            }
        });
    }

    public static void decorate(View row, Cursor item) {
        Context context = row.getContext();
        boolean folder = "1".equals(EviModernUi.value(item, "isFolder"));
        View nameView = row.findViewById(context.getResources().getIdentifier("tvNomenclatureGroup", "id", context.getPackageName()));
        if (nameView instanceof TextView) {
            TextView name = (TextView) nameView;
            // Clears any earlier drawable first, so non-folder rows end up with no icon.
            name.setCompoundDrawables(null, null, null, null);
            if (folder) {
                String label = EviModernUi.value(item, "descr");
                name.setText(label);
                // getIdentifier returns 0 when the color is missing, and the text color is then
                // left unchanged.
                int color = context.getResources().getIdentifier("DARK_ORANGE", "color", context.getPackageName());
                if (color != 0) {
                    name.setTextColor(context.getResources().getColor(color));
                }
                name.setCompoundDrawablePadding(EviModernUi.dp(context, 9));
                EviFolderIcon icon = new EviFolderIcon(EviModernUi.themed(context, "mtAccent", 0xFF9BC9EC));
                int edge = EviModernUi.dp(context, 24);
                // setCompoundDrawables draws using the drawable's own bounds, so the 24dp square
                // must be set before attaching.
                icon.setBounds(0, 0, edge, edge);
                name.setCompoundDrawables(icon, null, null, null);
                name.setContentDescription("Папка: " + label + ". Открыть");
            } else {
                name.setTextColor(EviModernUi.themed(context, "mtSecondary", 0xffa6b5c7));
                name.setContentDescription(null);
            }
        }
        // In folder mode, item rows hide layoutNomenclatureGroup.
        if (!folder && context instanceof Activity) {
            if (hierarchy((Activity) context)) {
                View group = row.findViewById(context.getResources().getIdentifier("layoutNomenclatureGroup", "id", context.getPackageName()));
                if (group != null) {
                    group.setVisibility(View.GONE);
                }
            }
        }
        row.setPadding(EviModernUi.dp(context, 10), EviModernUi.dp(context, 4), EviModernUi.dp(context, 10), EviModernUi.dp(context, 4));
        // Folder rows get a 44dp minimum height, item rows 48dp.
        row.setMinimumHeight(EviModernUi.dp(context, folder ? 44 : 48));
    }
}
