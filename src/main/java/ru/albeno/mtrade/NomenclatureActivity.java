/*
 * Lists the goods catalog and, unless opened browse-only, lets the user pick a product for a new
 * document. onCreate builds the row adapter and fills the folder spinner with a root entry
 * followed by every folder row. Choosing an entry sets B, and load rebuilds the query from B, the
 * search text E, the settings and the helper rules, then swaps the cursor. A click goes first to
 * folder navigation, then to browse handling, then to pick. pick passes the product extras to
 * QuantityActivity, whose result is returned unchanged to the caller before this activity
 * finishes.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evitrade.app.R;

/**
 * The goods catalog: folders with back navigation, packaging tabs and search. Opened to browse
 * (evi_browse_only) it shows details; otherwise it picks a product in stock and its quantity.
 */
public class NomenclatureActivity extends EviSearchActivity {
    static final int REQUEST_QUANTITY = 1;
    /**
     * The id column is exposed as nomenclature_id, the name that pick and MainActivity.save read.
     * group_descr is the parent folder's name, taken by a subquery.
     */
    static final String[] COLUMNS = {"_id", "id AS nomenclature_id", "parent_id", "isFolder", "code", "descr", "edIzm",
            "nom_quantity", "price", "weight", "(SELECT g.descr FROM nomenclature g WHERE g.id=nomenclature.parent_id) AS group_descr"};

    /** A folder of the spinner: a its id, b its parent id. */
    static class Folder {
        final String a, b, descr;
        /**
         * a and b may be null, as they are for the root entry.
         */
        Folder(String a, String b, String descr) { this.a = a; this.b = b; this.descr = descr; }
        @Override public String toString() { return descr; }
    }

    /** The folders, root first. */
    List<Folder> A = new ArrayList<>();
    Spinner y;
    /** The open folder's id; null at the root. */
    String B;
    /** The search text, "" when none. */
    String E = "";
    ListView list;
    CursorAdapter adapter;

    @Override protected void onCreate(Bundle saved) {
        MainActivity.theme(this);
        super.onCreate(saved);
        setContentView(R.layout.nomenclature);
        list = findViewById(R.id.lvNomenclature);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each handler returns true when it consumed the click, so pick runs only for rows
                // that neither handler took.
                if (EviGoodsFolders.open(NomenclatureActivity.this, parent, position)) return;
                if (EviHome.browse(NomenclatureActivity.this, parent, position)) return;
                pick((Cursor) parent.getItemAtPosition(position));
            }
        });
        adapter = new CursorAdapter(this, null, 0) {
            @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.nomenclature_item, parent, false);
            }
            @Override public void bindView(View row, Context context, Cursor cursor) {
                // Folder rows hide the description and leave the price line empty.
                boolean folder = "1".equals(EviModernUi.value(cursor, "isFolder"));
                row.findViewById(R.id.layoutNomenclatureGroup).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.tvNomenclatureGroup)).setText(EviModernUi.value(cursor, "group_descr"));
                TextView descr = row.findViewById(R.id.tvNomenclatureDescr);
                descr.setText(EviModernUi.value(cursor, "descr"));
                descr.setVisibility(folder ? View.GONE : View.VISIBLE);
                ((TextView) row.findViewById(R.id.tvNomenclaturePrice)).setText(folder ? "" : "Цена: "
                        + EviPayments.money(cursor.getDouble(cursor.getColumnIndex("price"))) + " · Остаток: "
                        + EviModernUi.value(cursor, "nom_quantity") + " " + EviModernUi.value(cursor, "edIzm"));
                EviListStyle.product(row, cursor);
                EviModernUi.decorateProduct(row, cursor);
            }
        };
        list.setAdapter(adapter);
        // Index 0 is the root entry with a null id, so selecting it sets B to null. The folder
        // rows follow, ordered by descr.
        A.add(new Folder(null, null, "Все товары"));
        Cursor folders = getContentResolver().query(DataProvider.uri("nomenclature"), new String[]{"id", "parent_id", "descr"},
                "isFolder=1", null, "descr");
        while (folders.moveToNext()) A.add(new Folder(folders.getString(0), folders.getString(1), folders.getString(2)));
        folders.close();
        y = findViewById(R.id.spinnerFolders);
        y.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, A));
        y.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                B = A.get(position).a;
                load();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The first load shows the root with no search.
        load();
        EviModernUi.goods(this);
    }

    boolean browse() {
        return getIntent().getBooleanExtra("evi_browse_only", false);
    }

    void load() {
        List<String> args = new ArrayList<>();
        String selection;
        // In hierarchy mode the search text E is not added to the selection. The child selection
        // takes B as its only argument.
        if (EviGoodsFolders.hierarchy(this)) {
            if (EviFolderNavigationRules.root(B)) selection = EviGoodsFolders.rootSelection(this, EviGoodsFolderRules.rootSelection());
            else {
                selection = EviGoodsFolders.childSelection(this, EviGoodsFolderRules.childSelection());
                args.add(B);
            }
        } else {
            selection = "isFolder=0";
            // For example, the search "tea" adds descr LIKE ? with the argument %tea%.
            if (E.length() > 0) { selection += " and descr LIKE ?"; args.add("%" + E + "%"); }
            boolean level = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nomenclature_only_current_level", false);
            // The parent filter applies only when the current-level option holds and a folder
            // other than the root is open.
            if (EviGoodsFolders.currentLevel(this, level) && !EviFolderNavigationRules.root(B)) { selection += " and parent_id=?"; args.add(B); }
        }
        // Outside browse mode, the stock condition from the rules is appended to the selection.
        if (!browse()) selection += EviGoodsFolders.stockSelection(this, EviGoodsFolderRules.stockSelection());
        Cursor c = getContentResolver().query(DataProvider.uri("nomenclature"), COLUMNS, selection,
                args.toArray(new String[0]), EviModernUi.order("isFolder,descr"));
        adapter.changeCursor(EviModernUi.filterCursor(this, c));
    }

    void pick(Cursor c) {
        Intent quantity = new Intent(this, QuantityActivity.class);
        for (String column : new String[]{"nomenclature_id", "descr", "edIzm"}) quantity.putExtra(column, EviModernUi.value(c, column));
        // price and weight are sent as doubles and the rest as strings. MainActivity.save reads
        // them with the matching getters.
        for (String column : new String[]{"price", "weight"}) quantity.putExtra(column, c.getDouble(c.getColumnIndex(column)));
        startActivityForResult(quantity, REQUEST_QUANTITY);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_QUANTITY && result == RESULT_OK) {
            // The quantity result still carries the product extras, so it is passed on unchanged
            // as this activity's result.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any preference change reloads the list.
        load();
    }

    @Override public void onBackPressed() {
        // EviGoodsFolders.back returns true when it handled the key. Otherwise the activity closes
        // as usual.
        if (!EviGoodsFolders.back(this)) super.onBackPressed();
    }

    @Override void search(String query) {
        // Stores the query for load. An empty string removes the search condition in the flat
        // branch.
        E = query;
        load();
    }
}
