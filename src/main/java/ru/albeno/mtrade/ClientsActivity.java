/*
 * Lists the clients table in a ListView and narrows it by text in the client description. onCreate
 * sets up a CursorAdapter that inflates client_item rows, then eviRefreshExtras queries the
 * provider and swaps the adapter's cursor. search is reached from the menu built in
 * EviSearchActivity; it stores the text and runs the same refresh. Every query result passes
 * through EviExtras.filter before the adapter sees it.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.evitrade.app.R;

/** The clients directory: favourites, debts, notes and details; chosen from it to filter the home journal. */
public class ClientsActivity extends EviSearchActivity {
    /**
     * CursorAdapter needs the "_id" column. "id AS client_id" exposes the client key under the
     * name client_id, which EviLocal.key reads for clients.
     */
    static final String[] COLUMNS = {"_id", "id AS client_id", "parent_id", "isFolder", "code", "descr", "address",
            "phone", "saldo", "saldo_past"};
    /**
     * An empty string means no filter; only search changes it.
     */
    String search = "";
    ListView list;
    CursorAdapter adapter;

    @Override protected void onCreate(Bundle saved) {
        MainActivity.theme(this);
        super.onCreate(saved);
        setContentView(R.layout.clients);
        list = findViewById(R.id.lvClients);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EviHome.browse(ClientsActivity.this, parent, position);
            }
        });
        // The adapter starts with a null cursor, so rows appear only after eviRefreshExtras calls
        // changeCursor.
        adapter = new CursorAdapter(this, null, 0) {
            @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.client_item, parent, false);
            }
            @Override public void bindView(View row, Context context, Cursor cursor) {
                ((TextView) row.findViewById(R.id.client_item_text2)).setText(EviModernUi.value(cursor, "address"));
                EviExtras.decorateClient(row, cursor);
                // Folder rows (isFolder "1") get grey. Every other row gets colour 0, which is
                // transparent and clears the grey from a recycled row.
                row.setBackgroundColor("1".equals(EviModernUi.value(cursor, "isFolder")) ? Color.GRAY : 0);
            }
        };
        list.setAdapter(adapter);
        EviHome.clientTools(this);
        eviRefreshExtras();
    }

    public void eviRefreshExtras() {
        // For example, the search "ab" gives the selection descr LIKE ? with the argument %ab%.
        // Sorting on isFolder DESC puts folders (1) ahead of items (0), each group by name.
        boolean all = search.isEmpty();
        Cursor c = getContentResolver().query(DataProvider.uri("clients"), COLUMNS, all ? null : "descr LIKE ?",
                all ? null : new String[]{"%" + search + "%"}, "isFolder DESC, descr");
        // changeCursor closes the previous cursor, so each refresh releases the old query.
        adapter.changeCursor(EviExtras.filter(this, c, true));
    }

    @Override void search(String query) {
        search = query;
        eviRefreshExtras();
    }
}
