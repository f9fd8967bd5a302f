/*
 * Hosts the home screen and its document workflow. eviNavigate sets section from the bottom
 * buttons, and showSection toggles the pages and menu items for it. The client filter set through
 * F is shared state: JournalFragment.M1, the equipment rests list, document creation and the
 * filter dialog all read clientId. Creating a document runs in order create, NomenclatureActivity,
 * QuantityActivity, onActivityResult, then save, which inserts one line and one journal row and
 * reloads. eviExchange runs EviExchange on a worker thread and refreshes the screen afterwards.
 * cleanup and the read-message deletion both go through the ask confirmation.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import ru.evitrade.app.R;

/** The home screen: five sections switched by the bottom buttons, the orders journal on section 2. */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A section number is its index plus one: routes 1, orders 2, payments 3, messages 4, exchange
     * 5. section starts at 2.
     */
    static final int[] SECTIONS = {R.id.nav_routes, R.id.nav_orders, R.id.nav_payments, R.id.nav_messages, R.id.nav_exchange};
    static final int REQUEST_DOCUMENT = 100;

    public Menu optionsMenu;
    CursorAdapter messages, rests;
    int section = 2;
    /**
     * This is the journal's client filter. Empty means no client: all documents show, the filter
     * line and the equipment panel are hidden, and create refuses to start a document.
     */
    String clientId = "", clientDescr = "";

    /** Applies the theme chosen in app_theme; runs before super.onCreate in every host screen. */
    static void theme(Activity activity) {
        // Any value other than "LIGHT", including no value at all, gives the dark theme.
        boolean light = "LIGHT".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("app_theme", "DARK"));
        activity.setTheme(light ? R.style.EviTheme_Light : R.style.EviTheme_Dark);
    }

    @Override protected void onCreate(Bundle saved) {
        theme(this);
        super.onCreate(saved);
        setContentView(R.layout.main);
        // This registration is paired with the unregistration in onDestroy. Each change is passed
        // to EviWorkDate.refresh.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        ListView list = findViewById(R.id.messages);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMessage((Cursor) parent.getItemAtPosition(position));
            }
        });
        // A message row shows its datetime, a photo mark for the photo type, and the text. Read
        // rows, where read is "1", get a grey background.
        messages = new CursorAdapter(this, null, 0) {
            @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
            }
            @Override public void bindView(View view, Context context, Cursor cursor) {
                E_MESSAGE_TYPES type = E_MESSAGE_TYPES.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
                ((TextView) view.findViewById(R.id.message_text)).setText(EviModernUi.value(cursor, "datetime")
                        + (type == E_MESSAGE_TYPES.E_MESSAGE_TYPE_PHOTO ? " · фото" : "") + "\n" + EviModernUi.value(cursor, "text"));
                view.setBackgroundColor("1".equals(EviModernUi.value(cursor, "read")) ? Color.GRAY : 0);
            }
        };
        list.setAdapter(messages);
        rests = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, new String[]{"descr", "quantity"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView equipment = findViewById(R.id.listViewEquipmentRests);
        equipment.setAdapter(rests);
        equipment.setEmptyView(findViewById(R.id.empty_equipment_rests));
        // Applies the visibility of the starting section, 2, before the first frame.
        showSection();
    }

    @Override protected void onResume() {
        super.onResume();
        EviWorkDate.resume(this);
        EviHome.attach(this);
        EviPayments.attach(this);
        EviSales.attach(this);
        EviDocsHome.attach(this);
        invalidateOptionsMenu();
    }

    @Override protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        EviWorkDate.refresh(preferences, key);
    }

    public int eviCurrentSection() {
        return section;
    }

    public void eviNavigate(View v) {
        int id = v.getId();
        // Settings and exit are handled first. Any other id is looked up in SECTIONS, and an id
        // not found there changes nothing.
        if (id == R.id.nav_settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.id.nav_exit) finish();
        else for (int i = 0; i < SECTIONS.length; i++) if (SECTIONS[i] == id) { section = i + 1; showSection(); }
    }

    void showSection() {
        // Only the pages of sections 2, 4 and 5 are toggled here. Switching to section 1 or 3
        // hides all three.
        findViewById(R.id.page_orders).setVisibility(section == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.messages).setVisibility(section == 4 ? View.VISIBLE : View.GONE);
        findViewById(R.id.page_exchange).setVisibility(section == 5 ? View.VISIBLE : View.GONE);
        // The messages are reloaded every time section 4 is shown.
        if (section == 4) loadMessages();
        // Menu item visibility depends on section; see onPrepareOptionsMenu.
        invalidateOptionsMenu();
    }

    public void eviPanel(View v) {
        // Each handler returns true when it took the click, so at most one of the three acts.
        // EviSheet.show is the fallback.
        if (EviUpdateNotice.beforeCreate(this, v)) return;
        if (EviDocumentSort.handle(this, v)) return;
        EviSheet.show(this, v);
    }

    public void eviCheckUpdates(View v) {
        EviUpdates.open(this);
    }

    public void eviSendLog(View v) {
        EviSupport.email(this);
    }

    /** The exchange with the office, off the main thread; its log goes to etTest. */
    public void eviExchange(final View v) {
        // The button stays disabled until the exchange ends, so a second tap can't start another
        // run in the meantime.
        v.setEnabled(false);
        // EviExchange.run fills this list on the worker thread. It is read only after run returns,
        // on the UI thread.
        final ArrayList<String> log = new ArrayList<>();
        new Thread(new Runnable() { public void run() {
            final boolean done = EviExchange.run(getApplicationContext(), log);
            // Views may be changed only on the UI thread, so the results are applied there.
            runOnUiThread(new Runnable() { public void run() {
                ((TextView) findViewById(R.id.etTest)).setText(TextUtils.join("\n", log));
                v.setEnabled(true);
                // reload and the two attach calls refresh the journal and the panels after the
                // exchange.
                reload();
                EviHome.attach(MainActivity.this);
                EviPayments.attach(MainActivity.this);
                Toast.makeText(MainActivity.this, done ? "Обмен выполнен" : "Обмен не выполнен, см. журнал", Toast.LENGTH_LONG).show();
            }});
        }}, "EviTradeExchange").start();
    }

    public void eviDocs(View v) {
        startActivity(new Intent(this, EviDocsActivity.class));
    }

    public void eviAi(View v) {
        startActivity(new Intent(this, EviAiActivity.class));
    }

    /** The journal's client filter: "FilterClient" with client_id and client_descr, empty to reset. */
    public void F(String key, Bundle args) {
        if (!"FilterClient".equals(key)) return;
        // Missing keys read as "", so an empty Bundle clears the filter. This is what the reset
        // button of dialog 15 sends.
        clientId = args.getString("client_id", "");
        clientDescr = args.getString("client_descr", "");
        TextView line = findViewById(R.id.client_filter);
        line.setText("Клиент: " + clientDescr);
        line.setVisibility(clientId.isEmpty() ? View.GONE : View.VISIBLE);
        reload();
    }

    void reload() {
        ((JournalFragment) getFragmentManager().findFragmentById(R.id.journal)).M1();
        View panel = findViewById(R.id.equipment_panel);
        panel.setVisibility(clientId.isEmpty() ? View.GONE : View.VISIBLE);
        // The query runs even when no client is set, using "" as client_id, while the panel stays
        // hidden.
        rests.changeCursor(getContentResolver().query(DataProvider.uri("equipment_rests"), null, "client_id=?", new String[]{clientId}, "descr"));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        int[] orders = {R.id.action_create_order, R.id.action_create_refund, R.id.action_data_filter,
                R.id.action_sort_orders, R.id.action_delete_closed_orders, R.id.action_delete_closed_documents};
        // The order actions are visible only on section 2, and the deletion of read messages only
        // on section 4.
        for (int id : orders) menu.findItem(id).setVisible(section == 2);
        menu.findItem(R.id.action_delete_readed_messages).setVisible(section == 4);
        EviSheet.sync(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Kind 0 is an order and kind 1 is a return.
        if (id == R.id.action_create_order || id == R.id.action_create_refund) create(id == R.id.action_create_order ? 0 : 1);
        else if (id == R.id.action_data_filter) showDialog(15);
        else if (id == R.id.action_sort_orders) EviDocumentSort.show(this);
        else if (id == R.id.action_settings) EviSettings.show(this);
        else if (id == R.id.action_backup) backup();
        else if (id == R.id.action_delete_closed_orders || id == R.id.action_delete_closed_documents)
            cleanup(id == R.id.action_delete_closed_orders);
        else if (id == R.id.action_delete_readed_messages) ask("Удалить прочитанные сообщения?", new Runnable() {
            @Override public void run() {
                getContentResolver().delete(DataProvider.uri("messages"), "read=?", new String[]{"1"});
                loadMessages();
            }
        });
        else return super.onOptionsItemSelected(item);
        // Every handled item returns true. Unknown items fall through to the superclass.
        return true;
    }

    /** Asks before a deletion, in a dialog dressed by EviDialogSkin. */
    void ask(String question, final Runnable action) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { action.run(); }
                }).setNegativeButton("Отмена", null).create();
        // The skin is applied before the dialog is shown.
        EviDialogSkin.prepare(dialog);
        dialog.show();
    }

    /** Deletes accepted (state 3) orders, or accepted documents of the other kinds, with their lines. */
    void cleanup(final boolean orders) {
        ask(orders ? "Удалить принятые заказы?" : "Удалить принятые документы?", new Runnable() {
            @Override public void run() {
                // With orders true this builds state=3 AND iddocdef=0, otherwise state=3 AND
                // iddocdef<>0. Both use the arguments 3 and 0.
                String accepted = "state=? AND iddocdef" + (orders ? "=?" : "<>?");
                String[] args = {"3", "0"};
                // The snapshot is taken before anything is deleted.
                EviSales.snapshot(MainActivity.this);
                // Lines are deleted first, because their subquery finds documents through the
                // journal rows that the next delete removes.
                getContentResolver().delete(DataProvider.uri("lines"), "uid IN (SELECT uid FROM journal WHERE " + accepted + ")", args);
                // The count covers journal rows only, not lines.
                int count = getContentResolver().delete(DataProvider.uri("journal"), accepted, args);
                Toast.makeText(MainActivity.this, "Удалено документов: " + count, Toast.LENGTH_SHORT).show();
                reload();
            }
        });
    }

    void backup() {
        try {
            File source = getDatabasePath(DataProvider.DATABASE);
            // The file name carries the current date and time to the second, so REPLACE_EXISTING
            // only overwrites a copy made within the same second.
            File target = new File(getExternalFilesDir(null), "mtrade-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".db");
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Toast.makeText(this, "Резервная копия сохранена: " + target.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось сохранить резервную копию", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Id 15 is the filter dialog opened by action_data_filter. Other ids go to the superclass.
        if (id != 15) return super.onCreateDialog(id);
        // The empty message gives the dialog a message area, which onPrepareDialog fills in before
        // each show.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Отбор документов").setMessage("")
                .setPositiveButton("Сбросить отбор", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { F("FilterClient", new Bundle()); }
                }).setNegativeButton("Закрыть", null).create();
        EviDialogSkin.prepare(dialog);
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog is created once and then reused, so the current filter text is set here every
        // time it is shown.
        if (id == 15) ((AlertDialog) dialog).setMessage(clientId.isEmpty() ? "Отбор по клиенту не задан" : "Клиент: " + clientDescr);
        EviDialogStyle.apply(this, id, dialog);
    }

    /** A new document needs a client: without the filter the directory opens to choose one. */
    void create(int kind) {
        // Without a client, the clients directory opens in browse-only mode instead of the
        // catalog.
        if (clientId.isEmpty()) {
            Toast.makeText(this, "Сначала выберите клиента", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ClientsActivity.class).putExtra("evi_browse_only", true));
            return;
        }
        // The request code carries the kind: 100 for an order, 101 for a return. onActivityResult
        // subtracts 100 to get the kind back.
        startActivityForResult(new Intent(this, NomenclatureActivity.class), REQUEST_DOCUMENT + kind);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The data comes from NomenclatureActivity, which forwards QuantityActivity's intent
        // holding the product extras and the quantity.
        if (result == RESULT_OK && (request == REQUEST_DOCUMENT || request == REQUEST_DOCUMENT + 1))
            save(request - REQUEST_DOCUMENT, data);
    }

    /** Saves a ready (green) document of one line, dated on the work date. */
    void save(int kind, Intent product) {
        double quantity = product.getDoubleExtra("quantity", 0);
        // Missing extras count as 0. For example, quantity 2 at price 15.5 gives a total of 31.0,
        // which is stored as both the line total and sum_doc.
        double total = quantity * product.getDoubleExtra("price", 0);
        // One uid ties the line to its document. cleanup finds the lines through it.
        String uid = UUID.randomUUID().toString();
        // Uses the work date from settings, or today when it is empty.
        String day = PreferenceManager.getDefaultSharedPreferences(this).getString(EviWorkDate.KEY, "");
        if (day.isEmpty()) day = EviWorkDate.today();
        int number = 1;
        // The next number is one above the largest docno read as an integer, so 41 gives 42. It
        // stays 1 when no row comes back.
        Cursor last = getContentResolver().query(DataProvider.uri("journal"), new String[]{"MAX(CAST(docno AS INTEGER))"}, null, null, null);
        if (last.moveToFirst()) number = last.getInt(0) + 1;
        last.close();
        ContentValues line = new ContentValues();
        line.put("uid", uid);
        line.put("nomenclature_id", product.getStringExtra("nomenclature_id"));
        line.put("descr", product.getStringExtra("descr"));
        line.put("edIzm", product.getStringExtra("edIzm"));
        line.put("quantity", quantity);
        line.put("total", total);
        getContentResolver().insert(DataProvider.uri("lines"), line);
        ContentValues document = new ContentValues();
        document.put("uid", uid);
        document.put("iddocdef", kind);
        document.put("docno", String.valueOf(number));
        // The value is the work date with its dots removed, followed by the time as HHmmss.
        // JournalFragment shows its first 8 characters.
        document.put("datedoc", day.replace(".", "") + new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
        document.put("client_id", clientId);
        document.put("client_descr", clientDescr);
        document.put("sum_doc", total);
        document.put("weight_doc", quantity * product.getDoubleExtra("weight", 0));
        // A new document gets state 1 and a green colour. cleanup removes only documents in state
        // 3.
        document.put("state", 1);
        document.put("color", Color.GREEN);
        getContentResolver().insert(DataProvider.uri("journal"), document);
        reload();
    }

    void loadMessages() {
        messages.changeCursor(getContentResolver().query(DataProvider.uri("messages"), null, null, null, "datetime DESC"));
    }

    void openMessage(Cursor c) {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // The message is marked read before the reload, so its row comes back grey.
        getContentResolver().update(DataProvider.uri("messages"), read, "_id=?", new String[]{EviModernUi.value(c, "_id")});
        if (E_MESSAGE_TYPES.fromCode(c.getInt(c.getColumnIndex("type"))) == E_MESSAGE_TYPES.E_MESSAGE_TYPE_PHOTO)
            startActivity(new Intent(this, ImageActivity.class).putExtra("image_file", EviModernUi.value(c, "image_file")));
        loadMessages();
    }
}
