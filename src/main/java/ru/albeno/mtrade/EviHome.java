/*
 * Wires a host activity's home screen and its settings dialogs. attach stores the activity in the
 * weak `home` reference, makes two tagged views open directory activities in browse-only mode,
 * then runs sync. sync calls back into the activity by reflection to learn the current section,
 * then shows or hides tagged views and moves the create button. settings, support, about and
 * cleanup build dialogs from rows of buttons made by action. browse and selectClient handle picks
 * made in a browse-only directory; selectClient can only succeed after attach has set `home` to a
 * live activity.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Домашние действия EviTrade. */
public final class EviHome {

    /**
     * Weak, so this reference does not keep a destroyed home activity alive; selectClient treats a
     * cleared or finishing activity as absent.
     */
    static WeakReference<Activity> home = new WeakReference<Activity>(null);

    /**
     * Searches the whole window's view tree by tag and returns the first match, or null when no
     * view carries that tag.
     */
    static View tag(Activity o, String n) {
        return o.getWindow().getDecorView().findViewWithTag(n);
    }

    /**
     * Looks up an id resource by name at run time; it yields 0 when the package has no id of that
     * name.
     */
    static int id(Activity o, String name) {
        return o.getResources().getIdentifier(name, "id", o.getPackageName());
    }

    /**
     * bind skips any tag missing from the layout, so attach also works on layouts that lack either
     * directory entry.
     */
    public static void attach(final Activity o) {
        home = new WeakReference<Activity>(o);
        bind(o, "evi_browse_clients", "ClientsActivity");
        bind(o, "evi_browse_goods", "NomenclatureActivity");
        sync(o); EviExtras.home(o); EviTiles.tree(o.getWindow().getDecorView());
    }

    static void bind(final Activity o, String tagName, final String cls) {
        View h = tag(o, tagName);
        if (h != null) h.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The target activity is named by class in this package. The evi_browse_only
                    // extra is what browse checks to treat taps as viewing rather than picking. If
                    // no such activity exists, startActivity throws and a long toast is shown.
                    Intent i = new Intent();
                    i.setClassName(o, "ru.albeno.mtrade." + cls);
                    i.putExtra("evi_browse_only", true);
                    o.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(o, "Не удалось открыть справочник",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Section codes as used below: 1 routes, 2 clients, 3 payments, 4 messages, 5 exchange, and
     * any other value shows the main title. Any reflective failure, such as a missing method or a
     * null or non-Integer result, ends the whole update silently in the catch.
     */
    public static void sync(Activity o) {
        try {
            int s = (Integer) o.getClass().getMethod("eviCurrentSection").invoke(o);
            boolean clients = s == 2;
            // This runs first so the create button is already in its section's container before
            // that container is scanned.
            paymentTiles(o, s == 3);
            // Secondary and summary panels appear only for clients (s == 2), where the title is
            // hidden instead.
            View secondary = tag(o, "evi_home_secondary");
            if (secondary != null) secondary.setVisibility(clients ? View.VISIBLE : View.GONE);
            View summary = tag(o, "evi_home_summary");
            if (summary != null)
                summary.setVisibility(clients ? View.VISIBLE : View.GONE);
            // The sales dashboard is hidden in every section.
            View dash = tag(o, "evi_sales_home");
            if (dash != null) dash.setVisibility(View.GONE);
            View title = tag(o, "evi_home_title");
            if (title != null)
                title.setVisibility(clients ? View.GONE : View.VISIBLE);
            if (title instanceof TextView) ((TextView) title).setText(
                    s == 3 ? "Платежи" :
                    s == 4 ? "Сообщения" : s == 5 ? "Обмен" :
                    s == 1 ? "Маршруты" : "Главная");
            // In payments the create button was just moved into payments_tools, so that container
            // is scanned; any other section scans evi_home_tools.
            View tools = tag(o, s == 3 ? "payments_tools" : "evi_home_tools");
            if (tools instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) tools;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if ("create".equals(child.getTag()) && child instanceof TextView)
                        ((TextView) child).setContentDescription(s == 3 ?
                                "Создать платеж" :
                                "Создать заказ, возврат или дистрибьюцию");
                }
            }
            // Only the exchange section (s == 5) hides the whole title row.
            View header = tag(o, "evi_home_title_row");
            if (header != null)
                header.setVisibility(s == 5 ? View.GONE : View.VISIBLE);
            // Only these two navigation items are deselected here; the selection state of the
            // others is left as it is.
            String[] sections = {"nav_payments", "nav_messages"};
            for (String n : sections) {
                View b = o.findViewById(id(o, n));
                if (b != null) b.setSelected(false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Appends a full-width button, 46dp tall with an 8dp top margin, to root and runs task on
     * click. The order of calls sets the order of buttons.
     */
    static void action(final Activity o, LinearLayout root, String title,
                       final Runnable task) {
        Button b = EviModernUi.button(o, title);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                EviModernUi.dp(o, 46));
        p.topMargin = EviModernUi.dp(o, 8); root.addView(b, p);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { task.run(); }
        });
    }

    /**
     * Each added button dismisses the settings dialog d before opening its own dialog.
     */
    public static void settings(final Activity o, LinearLayout root, final Dialog d) {
        action(o, root, "Помощь и чат поддержки", new Runnable() {
            @Override public void run() { d.dismiss(); support(o); }
        });
        // The last child is the help button just added (a Button, so also a TextView). It gets a
        // 24dp logo on its left side, but only when that drawable resource exists; otherwise it is
        // left unchanged.
        View max = root.getChildAt(root.getChildCount() - 1);
        if (max instanceof TextView) {
            int logo = o.getResources().getIdentifier(
                    "evi_max_official", "drawable", o.getPackageName());
            if (logo != 0) {
                Drawable icon = o.getResources().getDrawable(logo);
                int s = EviModernUi.dp(o, 24);
                // setCompoundDrawables uses the drawable's own bounds, so without setBounds the
                // icon would be drawn with zero size.
                icon.setBounds(0, 0, s, s);
                ((TextView) max).setCompoundDrawables(icon, null, null, null);
                ((TextView) max).setCompoundDrawablePadding(
                        EviModernUi.dp(o, 10));
                max.setPadding(EviModernUi.dp(o, 12), 0,
                        EviModernUi.dp(o, 12), 0);
            }
        }
        action(o, root, "О приложении · Разработчик", new Runnable() {
            @Override public void run() { d.dismiss(); about(o); }
        });
        action(o, root, "Удаление обработанных документов", new Runnable() {
            @Override public void run() { d.dismiss(); cleanup(o); }
        });
    }

    /** Диалог поддержки EviTrade. */
    static void support(final Activity o) {
        // The two link buttons leave this dialog open; only the close button dismisses it.
        final Dialog d = EviModernUi.dialog(o);
        LinearLayout b = EviModernUi.body(o);
        b.addView(EviModernUi.text(o, "Поддержка EviTrade", 20));
        action(o, b, "Канал · новости и обновления", new Runnable() {
            @Override public void run() {
                link(o, "https://chat.example/join/"
                        + "news");
            }
        });
        action(o, b, "Чат · задать вопрос", new Runnable() {
            @Override public void run() {
                link(o, "https://chat.example/join/"
                        + "support");
            }
        });
        action(o, b, "Закрыть", new Runnable() {
            @Override public void run() { d.dismiss(); }
        });
        d.setContentView(b); d.show(); EviModernUi.size(d, o);
    }

    /**
     * If no installed app can handle the URL, startActivity throws and a short toast is shown.
     */
    static void link(Activity o, String url) {
        try { o.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) {
            Toast.makeText(o, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    static void about(final Activity o) {
        final Dialog d = EviModernUi.dialog(o);
        LinearLayout b = EviModernUi.body(o);
        // Stays empty if the package lookup fails, so the heading then ends with the separator.
        String version = "";
        try { PackageInfo i = o.getPackageManager()
                .getPackageInfo(o.getPackageName(), 0); version = i.versionName; }
        catch (Exception ignored) {}
        b.addView(EviModernUi.text(o, "EviTrade · " + version, 22));
        b.addView(EviModernUi.text(o, "Разработчик: Иван Петров", 16));
        // The button is labelled with the address; tapping it opens a mail app addressed to it
        // with a preset subject, or shows a toast when no app can take it.
        action(o, b, "developer@mail.example", new Runnable() {
            @Override public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:developer@mail.example"));
                    i.putExtra(Intent.EXTRA_SUBJECT, "EviTrade · обращение");
                    o.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(o, "Установите почтовое приложение",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        action(o, b, "Закрыть", new Runnable() {
            @Override public void run() { d.dismiss(); }
        });
        d.setContentView(b); d.show(); EviModernUi.size(d, o);
    }

    /** Левая панель клиента и её действия обрабатываются в EviExtras. */
    public static void clientTools(Activity o) { EviExtras.bind(o); }

    /**
     * Returns an empty string for a missing column (index -1) or a SQL NULL, and the column's
     * string value otherwise.
     */
    static String val(Cursor c, String col) {
        int i = c.getColumnIndex(col); return i < 0 || c.isNull(i) ? ""
                : c.getString(i);
    }

    /** Обрабатывает выбор из справочника в режиме просмотра. */
    public static boolean browse(Activity o, AdapterView<?> parent, int position) {
        // Outside browse mode it returns false so the caller handles the tap normally. In browse
        // mode it always returns true and consumes the tap, even when the item is not a Cursor and
        // nothing is shown.
        if (!o.getIntent().getBooleanExtra("evi_browse_only", false))
            return false;
        Object obj = parent.getItemAtPosition(position);
        if (obj instanceof Cursor)
            EviExtras.details(o, (Cursor) obj, EviExtras.clients(o));
        return true;
    }

    /** Возвращает выбранного клиента на главный экран через фильтр заказов. */
    public static boolean selectClient(Activity dialog, String id, String name) {
        // null before attach has run, or once the home activity has been collected.
        Activity o = home.get();
        if (o == null || o.isFinishing()) {
            Toast.makeText(dialog,
                    "Откройте главную страницу EviTrade", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            Bundle args = new Bundle();
            args.putString("client_id", id); args.putString("client_descr", name);
            // Calls the activity's F method by reflection with the name "FilterClient" and a
            // Bundle holding client_id and client_descr. It then passes a detached View carrying
            // the nav_orders id to eviNavigate, as if the orders tab had been tapped. The picker
            // finishes only when both calls succeed.
            o.getClass().getMethod("F", String.class, Bundle.class).invoke(
                    o, "FilterClient", args);
            View orders = new View(o); orders.setId(id(o, "nav_orders"));
            o.getClass().getMethod("eviNavigate", View.class).invoke(o, orders);
            dialog.finish(); return true;
        } catch (Exception e) {
            Toast.makeText(dialog,
                    "Не удалось выбрать клиента", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    static void cleanup(final Activity o) {
        final Dialog d = EviModernUi.dialog(o);
        LinearLayout b = EviModernUi.body(o);
        b.addView(EviModernUi.text(o, "Обработанные документы", 20));
        b.addView(EviModernUi.text(o,
                "Используется штатное удаление. Перед выполнением приложение "
              + "запросит подтверждение.", 13));
        // The popup is never shown; its anchor is a throwaway view, and it serves only to inflate
        // the main options menu so that item titles can be reused.
        PopupMenu pm = new PopupMenu(o, new View(o));
        o.getMenuInflater().inflate(o.getResources().getIdentifier(
                "main", "menu", o.getPackageName()), pm.getMenu());
        String[] ids = {"action_delete_closed_orders",
                        "action_delete_closed_documents"};
        for (String s : ids) {
            final int item = id(o, s);
            // An id missing from the menu gets no button. Each item that is present is handed to
            // the host's own onOptionsItemSelected by reflection, so the host's deletion handling
            // runs unchanged.
            final MenuItem mi = pm.getMenu().findItem(item);
            if (mi != null)
                action(o, b, mi.getTitle().toString(), new Runnable() {
                    @Override public void run() {
                        d.dismiss();
                        try { o.getClass().getMethod("onOptionsItemSelected",
                                MenuItem.class).invoke(o, mi); }
                        catch (Exception e) { Toast.makeText(o,
                                "Не удалось открыть удаление", Toast.LENGTH_LONG).show(); }
                    }
                });
        }
        action(o, b, "Отмена", new Runnable() {
            @Override public void run() { d.dismiss(); }
        });
        d.setContentView(b); d.show(); EviModernUi.size(d, o);
    }

    /**
     * Returns early unless the create button and both toolbars exist as LinearLayouts. The button
     * goes in at index 0 with zero width and weight 1, 64dp tall in payments or 48dp otherwise,
     * with a 4dp right margin.
     */
    static void paymentTiles(Activity o, boolean payments) {
        View button = tag(o, "create");
        View sales = tag(o, "evi_home_tools");
        View paymentTools = tag(o, "payments_tools");
        if (button == null || !(sales instanceof LinearLayout) ||
                !(paymentTools instanceof LinearLayout)) return;
        LinearLayout target = (LinearLayout) (payments ? paymentTools : sales);
        // It is moved only when its parent differs, so repeated syncs do not re-add it. It must be
        // removed from its old parent first, because addView rejects a view that already has a
        // parent.
        if (button.getParent() != target) {
            if (button.getParent() instanceof ViewGroup)
                ((ViewGroup) button.getParent()).removeView(button);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    EviModernUi.dp(o, payments ? 64 : 48), 1);
            p.rightMargin = EviModernUi.dp(o, 4);
            target.addView(button, 0, p);
        }
        // The sales toolbar is hidden while the payments section is shown.
        sales.setVisibility(payments ? View.GONE : View.VISIBLE);
    }
}
