/*
 * Robolectric tests of the home screen: tiles and summary cards, the overdue-debt card, bottom
 * navigation switching the title, tool rows, the create button's parent and the options menu, and
 * the create and actions sheets. Views are found by tag, and card contents filled later are
 * awaited instead of read at once.
 */
package ru.albeno.mtrade;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evitrade.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeTest extends HostTest {
    @Test public void homeShowsTilesCardsAndDebts() throws Exception {
        final MainActivity home = home();
        assertEquals(View.VISIBLE, tag(home, "evi_home_secondary").getVisibility());
        assertEquals(View.VISIBLE, tag(home, "evi_home_summary").getVisibility());
        assertTrue(tag(home, "evi_browse_clients").isShown());
        assertTrue(tag(home, "evi_docs_home").isShown());
        // On the start section the title is hidden, unlike on the other sections.
        assertEquals(View.GONE, tag(home, "evi_home_title").getVisibility());
        // The payments tile's description is filled later, so the test waits until it shows the
        // client count.
        await(() -> String.valueOf(tag(home, "evi_payments_home").getContentDescription()).contains("Клиентов: 2"));
        // The overdue card shows 2 clients and a total formatted by EviPayments.money.
        assertTrue(((TextView) tag(home, "evi_overdue_card")).getText().toString().contains("2 клиента · " + EviPayments.money(15550)));
    }

    @Test public void sectionsSwitchTitleToolsCreateAndMenu() {
        MainActivity home = home();
        click(home.findViewById(R.id.nav_payments));
        // Payments is reported as section index 3.
        assertEquals(3, home.eviCurrentSection());
        assertEquals("Платежи", ((TextView) tag(home, "evi_home_title")).getText());
        assertEquals(View.VISIBLE, tag(home, "payments_tools").getVisibility());
        // The create button moves into the current section's tool row: payments_tools here, and
        // evi_home_tools on the orders section.
        assertEquals(tag(home, "payments_tools"), tag(home, "create").getParent());
        assertEquals(View.GONE, tag(home, "orders_actions").getVisibility());
        click(home.findViewById(R.id.nav_messages));
        assertEquals("Сообщения", ((TextView) tag(home, "evi_home_title")).getText());
        assertEquals(View.VISIBLE, tag(home, "messages_tools").getVisibility());
        // The options menu follows the section: messages show delete-read and hide create-order.
        assertTrue(home.optionsMenu.findItem(R.id.action_delete_readed_messages).isVisible());
        assertTrue(!home.optionsMenu.findItem(R.id.action_create_order).isVisible());
        click(home.findViewById(R.id.nav_exchange));
        // The exchange section hides the whole title row.
        assertEquals(View.GONE, tag(home, "evi_home_title_row").getVisibility());
        click(home.findViewById(R.id.nav_orders));
        assertEquals(tag(home, "evi_home_tools"), tag(home, "create").getParent());
        assertEquals(View.VISIBLE, tag(home, "create").getVisibility());
    }

    @Test public void sheetsListTheirItemsAndRunThem() {
        MainActivity home = home();
        click(tag(home, "create"));
        assertNotNull(text(dialog(), "Новый документ"));
        assertNull(text(dialog(), "Удалить принятые заказы"));
        // Creating an order without a chosen client shows a toast and opens the clients screen in
        // browse-only mode.
        tap(dialog(), "Заказ");
        assertEquals("Сначала выберите клиента", ShadowToast.getTextOfLatestToast());
        assertTrue(next(home, ClientsActivity.class).getIntent().getBooleanExtra("evi_browse_only", false));
        // The actions sheet holds other items than the create sheet, and none of the create items.
        click(tag(home, "actions"));
        assertNotNull(text(dialog(), "Действия"));
        assertNull(text(dialog(), "Заказ"));
        assertNull(text(dialog(), "Отбор по клиенту"));
        // Deleting accepted orders first asks for confirmation in an AlertDialog.
        tap(dialog(), "Удалить принятые заказы");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        click(tag(home, "action_data_filter"));
        // The data filter dialog says so when no client filter is set.
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(filter.getWindow().getDecorView(), "Отбор по клиенту не задан"));
        // EviDialogSkin dressed the host's dialog
        assertEquals(0xFFBCEBD9, filter.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
    }
}
