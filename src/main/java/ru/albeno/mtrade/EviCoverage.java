/*
 * Counts how many non-folder clients have at least one journal document of iddocdef 0, out of all
 * non-folder clients, and shows the result on a button. Clicking the button opens a dialog listing
 * the clients without such a document. The counts and the list are taken once, when addButton
 * runs, so later journal changes appear only after addButton is called again.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** How many clients have current orders in the journal, out of all clients, and who has none. */
public final class EviCoverage {
    public static void addButton(final Activity activity, LinearLayout page) {
        // Holds the client ids that have at least one kind-0 document; a client with several such
        // documents is stored once.
        Set<String> ordered = new HashSet<>();
        Cursor orders = activity.getContentResolver().query(DataProvider.uri("journal"), new String[]{"client_id"}, "iddocdef=?", new String[]{"0"}, null);
        while (orders.moveToNext()) ordered.add(orders.getString(0));
        orders.close();
        final List<String> without = new ArrayList<>();
        int all = 0;
        Cursor clients = activity.getContentResolver().query(DataProvider.uri("clients"), new String[]{"id", "descr"}, "isFolder<>?", new String[]{"1"}, "descr");
        // all counts every non-folder client. without gathers, in descr order, the names of
        // clients whose id is not in ordered. For example, 10 clients of whom 7 have documents
        // give "Покрытие: 7 из 10 клиентов".
        for (; clients.moveToNext(); all++) if (!ordered.contains(clients.getString(0))) without.add(clients.getString(1));
        clients.close();
        Button button = EviModernUi.button(activity, "Покрытие: " + (all - without.size()) + " из " + all + " клиентов");
        page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EviModernUi.dp(activity, 44)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final Dialog dialog = EviModernUi.dialog(activity);
                LinearLayout body = EviModernUi.body(activity);
                body.addView(EviModernUi.text(activity, "Клиенты без заказов · " + without.size(), 20));
                LinearLayout names = new LinearLayout(activity);
                names.setOrientation(LinearLayout.VERTICAL);
                for (String name : without) names.addView(EviModernUi.text(activity, name, 15));
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(names);
                // A height of 0 with weight 1 gives the scroll list the remaining height, which
                // keeps the close action below it.
                body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                EviHome.action(activity, body, "Закрыть", new Runnable() {
                    @Override public void run() { dialog.dismiss(); }
                });
                dialog.setContentView(body);
                dialog.show();
                // Sizing is applied after show, once the dialog is showing.
                EviModernUi.size(dialog, activity);
            }
        });
    }
}
