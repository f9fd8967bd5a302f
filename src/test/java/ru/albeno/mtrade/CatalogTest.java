/*
 * Robolectric tests of the goods catalog opened from the home: folder navigation and its back
 * control, packaging tabs with the alphabetical sort, favourites, product details and the
 * novelties count. Each test reaches the catalog through catalog(), which clicks the home's
 * browse-goods tile and takes the NomenclatureActivity started from that home. The lists are
 * checked as the visible row texts in their order, so the expectations depend on the catalog data
 * present when the tests run. The last test inserts a product through the content provider and
 * then builds a fresh home to see the novelty counter react.
 */
package ru.albeno.mtrade;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.evitrade.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CatalogTest extends HostTest {
    /**
     * Returns the NomenclatureActivity that the browse-goods click is expected to start from the
     * given home.
     */
    static NomenclatureActivity catalog(MainActivity home) {
        click(tag(home, "evi_browse_goods"));
        return next(home, NomenclatureActivity.class);
    }

    @Test public void foldersOpenAndGoBack() {
        // The home is built by hand rather than through home() so that this same controller can
        // later be paused, restarted and resumed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        NomenclatureActivity goods = catalog(home.get());
        // The home is paused and stopped while the catalog covers it, so the later restart replays
        // a real return to it.
        home.pause().stop();
        ListView list = goods.findViewById(R.id.lvNomenclature);
        assertEquals(Arrays.asList("Вода и напитки", "Пиво", "Чипсы картофельные 90 г"), rows(list));
        // Opening a folder replaces the list with its contents, here one subfolder followed by
        // three goods, and reveals the folder back control.
        row(list, "Пиво", false);
        assertEquals(Arrays.asList("Разливное", "Пиво Жигулёвское 0,45 ж/б", "Пиво Светлое 0,5 стекло", "Пиво Светлое 1,5 ПЭТ"), rows(list));
        assertEquals(View.VISIBLE, tag(goods, "evi_folder_back").getVisibility());
        row(list, "Разливное", false);
        assertEquals(Arrays.asList("Пиво Разливное Светлое"), rows(list));
        // A back press climbs one folder level instead of closing the catalog, and idle() runs
        // before the field is checked.
        goods.onBackPressed();
        idle();
        assertEquals("G01", goods.B);
        // The on-screen back control returns to the root: it hides again and the root's three rows
        // come back.
        click(tag(goods, "evi_folder_back"));
        assertEquals(View.GONE, tag(goods, "evi_folder_back").getVisibility());
        assertEquals(3, rows(list).size());
        // Back to the home: the orders tool row shows again, as at the first start
        goods.finish();
        home.restart().start().resume();
        idle();
        assertEquals(View.VISIBLE, tag(home.get(), "orders_actions").getVisibility());
    }

    @Test public void packagingTabsAndAlphabetFilterTheGoods() {
        NomenclatureActivity goods = catalog(home());
        ListView list = goods.findViewById(R.id.lvNomenclature);
        // A packaging tab gives a flat list drawn from several folders, with no folder rows: tab 1
        // yields the can goods, tab 2 the draught beer.
        click(tag(goods, "evi_pack_1"));
        assertEquals(Arrays.asList("Лимонад Дюшес 0,33 банка", "Пиво Жигулёвское 0,45 ж/б"), rows(list));
        click(tag(goods, "evi_pack_2"));
        assertEquals(Arrays.asList("Пиво Разливное Светлое"), rows(list));
        // When alphabetical order is on, the sort control's label gains a check mark.
        click(tag(goods, "evi_goods_sort"));
        assertEquals("А–Я ✓", ((TextView) tag(goods, "evi_goods_sort")).getText().toString());
        // Back on tab 0 the folder view returns, and its first row is checked with the sort still
        // on.
        click(tag(goods, "evi_pack_0"));
        assertEquals("Вода и напитки", rows(list).get(0));
        click(tag(goods, "evi_goods_sort"));
    }

    @Test public void favouritesDetailsAndNovelties() {
        MainActivity home = home();
        NomenclatureActivity goods = catalog(home);
        ListView list = goods.findViewById(R.id.lvNomenclature);
        row(list, "Пиво", false);
        // The true flag opens the product's details dialog, which shows its stock, while false on
        // the folder row above opened the folder.
        row(list, "Пиво Жигулёвское 0,45 ж/б", true);
        assertNotNull(text(dialog(), "На складе: 240"));
        tap(dialog(), "В избранное");
        assertEquals("Избранное обновлено", ShadowToast.getTextOfLatestToast());
        click(tag(goods, "evi_local_mode_1"));
        // the tree keeps its folders, goods only when favourite
        assertEquals(Arrays.asList("Разливное", "Пиво Жигулёвское 0,45 ж/б"), rows(list));
        // a product the catalog shows for the first time is new for 14 days
        ContentValues fresh = new ContentValues();
        fresh.put("id", "P100");
        fresh.put("isFolder", 0);
        fresh.put("descr", "Квас хлебный 1,5 ПЭТ");
        fresh.put("nom_quantity", 10);
        // The product is written straight through the provider's nomenclature uri, without passing
        // through the catalog screen.
        goods.getContentResolver().insert(DataProvider.uri("nomenclature"), fresh);
        // A fresh home is created after the insert so that its novelty tile is read from the
        // current data: one new product gives the label Новинки · 1.
        home = home();
        assertEquals("Новинки · 1", ((TextView) tag(home, "evi_home_new")).getText().toString());
        click(tag(home, "evi_home_new"));
        // The novelties tile opens the same catalog activity in local mode 2, where the folders
        // stay and the new product is the only product shown.
        NomenclatureActivity novelties = next(home, NomenclatureActivity.class);
        assertEquals(Arrays.asList("Вода и напитки", "Пиво", "Квас хлебный 1,5 ПЭТ"), rows((ListView) novelties.findViewById(R.id.lvNomenclature)));
        assertTrue(tag(novelties, "evi_local_mode_2").isSelected());
    }
}
