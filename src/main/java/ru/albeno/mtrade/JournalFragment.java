/*
 * Shows the orders journal as a list. onActivityCreated builds a cursor adapter that turns each
 * journal row into four texts and a status colour, then calls M1. M1 queries the journal through
 * DataProvider, filtered by the host MainActivity's clientId, and swaps in the cursor returned by
 * EviDocumentSort.wrap. MainActivity calls M1 again whenever its filter or its data change.
 */
package ru.albeno.mtrade;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ru.evitrade.app.R;

/** The orders journal of the home screen, filtered by its client and sorted by EviDocumentSort. */
public class JournalFragment extends ListFragment {
    /**
     * These are the four TextViews of a row, in the same order as the texts array built in
     * bindView.
     */
    static final int[] TEXTS = {R.id.journal_status, R.id.journal_number, R.id.journal_client, R.id.journal_sum};
    CursorAdapter adapter;

    @Override public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        setEmptyText("Документов нет");
        adapter = new CursorAdapter(getActivity(), null, 0) {
            @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.journal_item, parent, false);
            }
            @Override public void bindView(View row, Context context, Cursor cursor) {
                String date = EviModernUi.value(cursor, "datedoc");
                // A date longer than 8 characters keeps only its first 8. An iddocdef of 1 marks a
                // return, and any other value marks an order.
                String[] texts = {EviSalesRules.status(cursor.getInt(cursor.getColumnIndex("state"))),
                        "№ " + EviModernUi.value(cursor, "docno") + " от " + EviSalesRules.displayDate(date.length() < 8 ? date : date.substring(0, 8))
                                + (cursor.getInt(cursor.getColumnIndex("iddocdef")) == 1 ? " · возврат" : " · заказ"),
                        EviModernUi.value(cursor, "client_descr"),
                        EviPayments.money(cursor.getDouble(cursor.getColumnIndex("sum_doc")))};
                row.findViewById(R.id.journal_status_layout).setBackgroundColor(cursor.getInt(cursor.getColumnIndex("color")));
                for (int i = 0; i < TEXTS.length; i++) {
                    TextView text = row.findViewById(TEXTS[i]);
                    text.setText(texts[i]);
                    text.setTextColor(0xFFDCE8F4);
                }
            }
        };
        setListAdapter(adapter);
        // The adapter must exist before M1 runs, so the first load comes only after it is set.
        M1();
    }

    /** Reloads the journal. */
    public void M1() {
        MainActivity home = (MainActivity) getActivity();
        // An empty clientId leaves both the selection and its arguments null, so every document is
        // listed.
        boolean all = home.clientId.isEmpty();
        Cursor c = home.getContentResolver().query(DataProvider.uri("journal"), null,
                all ? null : "client_id=?", all ? null : new String[]{home.clientId}, "_id");
        adapter.changeCursor(EviDocumentSort.wrap(this, c));
    }
}
