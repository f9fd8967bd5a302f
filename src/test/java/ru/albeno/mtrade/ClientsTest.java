/*
 * Robolectric tests of the clients screen reached from the home's browse-clients tile: debt and
 * overdue lines on rows, client notes, favourites, choosing a client for the home's filter, and
 * voice search. clients() opens the screen from a home. The rows are found by their visible text,
 * and each is then rebuilt through the adapter to read its individual fields. Voice search is
 * exercised by feeding recognizer results back into the activity and then checking the list.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.evitrade.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientsTest extends HostTest {
    static ClientsActivity clients(MainActivity home) {
        click(tag(home, "evi_browse_clients"));
        return next(home, ClientsActivity.class);
    }

    @Test public void debtsNotesFavouritesAndChoosingAClient() {
        MainActivity home = home();
        ClientsActivity clients = clients(home);
        ListView list = clients.findViewById(R.id.lvClients);
        // The row view is built through the adapter at that client's index, so its text fields can
        // be read directly.
        View row = list.getAdapter().getView(rows(list).indexOf("ООО Ромашка"), null, list);
        // The expected strings use EviPayments.money itself, so they follow whatever format that
        // method produces.
        assertEquals("Долг: " + EviPayments.money(48250), ((TextView) row.findViewById(R.id.client_item_text3)).getText().toString());
        assertEquals("Просрочено: " + EviPayments.money(12400), ((TextView) row.findViewById(R.id.client_item_text4)).getText().toString());
        row(list, "ООО Ромашка", true);
        tap(dialog(), "Заметка по клиенту");
        // The note is typed with surrounding spaces, and the check below expects the row to show
        // it without them.
        findEdit(dialog()).setText("  звонить до 10  ");
        tap(dialog(), "Сохранить");
        // The row is rebuilt after saving so the new note is read, not a view drawn before it.
        row = list.getAdapter().getView(rows(list).indexOf("ООО Ромашка"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.client_item_text2)).getText().toString().endsWith("Заметка: звонить до 10"));
        row(list, "Магазин «Колос»", false);
        tap(dialog(), "В избранное");
        // Favourites mode leaves only the client just marked.
        click(tag(clients, "evi_local_mode_1"));
        assertEquals(Arrays.asList("Магазин «Колос»"), rows(list));
        row(list, "Магазин «Колос»", false);
        // Choosing a client closes the screen and shows that client in the home's filter line.
        tap(dialog(), "Выбрать клиента");
        assertTrue(clients.isFinishing());
        assertEquals("Клиент: Магазин «Колос»", ((TextView) home.findViewById(R.id.client_filter)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.client_filter).getVisibility());
    }

    @Test public void voiceSearchReachesTheList() {
        ClientsActivity clients = clients(home());
        ListView list = clients.findViewById(R.id.lvClients);
        // A PopupMenu supplies a real Menu that onCreateOptionsMenu can fill without an action
        // bar; the voice item's action view is then clicked.
        android.view.Menu menu = new android.widget.PopupMenu(clients, list).getMenu();
        clients.onCreateOptionsMenu(menu);
        click(menu.findItem(15144229).getActionView());
        Intent speech = shadowOf(clients).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // A cancelled recognition leaves the full list of five clients.
        shadowOf(clients).receiveResult(speech, Activity.RESULT_CANCELED, null);
        assertEquals(5, rows(list).size());
        // Results made only of blanks count as unrecognised and raise a toast.
        shadowOf(clients).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("  ", ""))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось распознать"));
        // A phrase padded with spaces still narrows the list to the one matching client once
        // idle() has run.
        shadowOf(clients).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("  Ромашка  "))));
        idle();
        assertEquals(Arrays.asList("ООО Ромашка"), rows(list));
    }
}
