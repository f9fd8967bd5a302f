/*
 * Builds a full-screen settings dialog whose rows hand off to features the activity already has.
 * show lays out a title that closes the dialog and grouped rows made by row, each bound to a
 * Runnable. Most rows dismiss the dialog and then call nav, action or an activity method looked up
 * by reflection, so the activity must expose eviNavigate, onOptionsItemSelected, eviCheckUpdates
 * and eviSendLog as public methods. appearance opens a second dialog that saves the chosen theme
 * value to default shared preferences and recreates the activity. A failed reflective call is
 * caught and reported with a long toast instead of propagating.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class EviSettings {
  /**
   * Reacts only to a view whose tag equals the string "settings". Calling equals on the literal
   * means a null tag simply yields false. Returning false lets the caller carry on with its own
   * handling, and true means the dialog is already shown.
   */
  public static boolean handle(Activity activity, View source) {
    if (!"settings".equals(source.getTag())) return false;
    show(activity);
    return true;
  }

  // Opens a navigation section through the activity's navigation handler, looked up by reflection.
  static void nav(Activity activity, String name) {
    try {
      // A throwaway view exists only to carry the resource id that EviHome.id resolves for the
      // name into the handler's View parameter.
      View source = new View(activity);
      source.setId(EviHome.id(activity, name));
      // getMethod finds only public methods, so eviNavigate must be public. A missing method, an
      // access failure or an exception thrown inside the handler all end in the catch below.
      Method handler = activity.getClass().getMethod("eviNavigate", View.class);
      handler.invoke(activity, source);
    } catch (Exception e) {
      Toast.makeText(activity, "Не удалось открыть раздел", Toast.LENGTH_LONG).show();
    }
  }

  // Runs an item of the main options menu as if it had been picked from the menu.
  static void action(Activity activity, String name) {
    try {
      // The popup is never shown; it only supplies an empty Menu that the "main" menu resource is
      // inflated into, so the item can be found by id and passed on as a real selection would be.
      PopupMenu popup = new PopupMenu(activity, new View(activity));
      activity.getMenuInflater().inflate(
          activity.getResources().getIdentifier("main", "menu", activity.getPackageName()),
          popup.getMenu());
      MenuItem item = popup.getMenu().findItem(EviHome.id(activity, name));
      // If the name does not match an item in that menu, nothing happens and no toast is shown.
      if (item != null) activity.getClass().getMethod("onOptionsItemSelected", MenuItem.class)
          .invoke(activity, item);
    } catch (Exception e) {
      Toast.makeText(activity, "Не удалось открыть действие", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Appends one tappable card to target: a bold title, a muted detail line and an 8dp bottom
   * margin that separates it from the next card. The content description joins title and detail so
   * that accessibility services read both.
   */
  static void row(Activity activity, LinearLayout target, String title, String detail,
      String icon, Runnable action) {
    LinearLayout item = new LinearLayout(activity);
    item.setOrientation(LinearLayout.VERTICAL);
    int pad = EviModernUi.dp(activity, 13);
    item.setPadding(pad, pad, pad, pad);
    item.setBackground(EviModernUi.bg(activity, 0xFF293E55));
    TextView label = EviModernUi.text(activity, title, 16);
    label.setPadding(0, 0, 0, EviModernUi.dp(activity, 4));
    label.setTypeface(null, Typeface.BOLD);
    // An empty icon name skips the icon, as the exit row does.
    if (icon.length() > 0) EviTiles.icon(label, icon, 26);
    item.addView(label);
    TextView body = EviModernUi.text(activity, detail, 12);
    body.setTextColor(0xFFB9CDDD);
    body.setPadding(0, 0, 0, 0);
    item.addView(body);
    item.setClickable(true);
    item.setFocusable(true);
    item.setContentDescription(title + ". " + detail);
    item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { action.run(); } });
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.bottomMargin = EviModernUi.dp(activity, 8);
    target.addView(item, layout);
  }

  /**
   * Rows that lead elsewhere dismiss this dialog first. The cleanup, appearance, support and about
   * rows do not dismiss it.
   */
  public static void show(Activity activity) {
    final Dialog dialog = EviModernUi.dialog(activity);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(EviModernUi.dp(activity, 16), EviModernUi.dp(activity, 12),
        EviModernUi.dp(activity, 16), 0);
    root.setBackgroundColor(0xFF203247);
    TextView title = EviModernUi.text(activity, "‹  Настройки", 23);
    title.setMinHeight(EviModernUi.dp(activity, 48));
    // The title doubles as a back control: tapping it only dismisses the dialog.
    title.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { dialog.dismiss(); }
    });
    root.addView(title);
    ScrollView scroll = new ScrollView(activity);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(content);
    // A height of 0 with weight 1 gives the scroll view all the space below the title, so a long
    // list scrolls while the title stays in place.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    content.addView(EviModernUi.text(activity, "Обмен с 1С", 13));
    row(activity, content, "Подключение и параметры",
        "FTP, Wi-Fi, пользователь, каталог и настройки обмена", "exchange",
        new Runnable() { @Override public void run() {
          // Dismissing before navigating keeps this dialog from staying over the section that nav
          // opens.
          dialog.dismiss(); nav(activity, "nav_settings"); } });
    content.addView(EviModernUi.text(activity, "Данные", 13));
    row(activity, content, "Резервная копия",
        "Штатное сохранение копии данных", "docs",
        new Runnable() { @Override public void run() {
          dialog.dismiss(); action(activity, "action_backup"); } });
    row(activity, content, "Обработанные документы",
        "Удаление с прежним подтверждением", "clear",
        new Runnable() { @Override public void run() { EviHome.cleanup(activity); } });

    content.addView(EviModernUi.text(activity, "Приложение", 13));
    row(activity, content, "Внешний вид", "Светлая или тёмная палитра", "settings",
        new Runnable() { @Override public void run() { appearance(activity); } });
    row(activity, content, "Проверить обновления", "Текущая версия EviTrade 5.0", "new",
        new Runnable() {
          @Override public void run() { dialog.dismiss();
            try {
              // eviCheckUpdates must be public for getMethod to find it. A missing or failing
              // method leads to a toast rather than an exception.
              activity.getClass().getMethod("eviCheckUpdates", View.class)
                  .invoke(activity, new View(activity));
            } catch (Exception e) {
              Toast.makeText(activity, "Не удалось проверить обновления",
                  Toast.LENGTH_LONG).show();
            } } });

    content.addView(EviModernUi.text(activity, "Помощь", 13));
    row(activity, content, "Канал и чат поддержки",
        "Новости, инструкции и ответы на вопросы", "max",
        new Runnable() { @Override public void run() { EviHome.support(activity); } });
    row(activity, content, "Отправить лог разработчику",
        "Откроется выбор почтового приложения", "docs",
        new Runnable() { @Override public void run() {
          try {
            // Same reflective pattern as the update row: eviSendLog must be public, and any
            // failure is reported with a toast.
            activity.getClass().getMethod("eviSendLog", View.class)
                .invoke(activity, new View(activity));
          } catch (Exception e) {
            Toast.makeText(activity, "Не удалось подготовить лог",
                Toast.LENGTH_LONG).show();
          } } });

    content.addView(EviModernUi.text(activity, "О приложении", 13));
    row(activity, content, "EviTrade 5.0", "Разработчик и контакты", "home",
        new Runnable() { @Override public void run() { EviHome.about(activity); } });
    row(activity, content, "Выход", "Штатное закрытие приложения", "",
        new Runnable() { @Override public void run() {
          dialog.dismiss(); nav(activity, "nav_exit"); } });
    dialog.setContentView(root);
    dialog.show();
    // The size is set after show() so that it applies to the created window, making the dialog
    // cover the whole screen.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }

  /**
   * Theme options come from two string-array resources looked up by name, labels for display and
   * values for storage. They are paired by index up to the shorter array, so an extra entry in
   * either is ignored. A stored value that is missing counts as DARK, so with nothing saved the
   * option whose value is DARK gets the check mark.
   */
  static void appearance(final Activity activity) {
    final Dialog dialog = EviModernUi.dialog(activity);
    LinearLayout panel = EviModernUi.body(activity);
    panel.addView(EviModernUi.text(activity, "Внешний вид", 20));
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    String[] labels = activity.getResources().getStringArray(activity.getResources()
        .getIdentifier("app_theme_entries", "array", activity.getPackageName()));
    final String[] values = activity.getResources().getStringArray(activity.getResources()
        .getIdentifier("app_theme_values", "array", activity.getPackageName()));
    for (int i = 0; i < Math.min(labels.length, values.length); i++) {
      final String value = values[i];
      String selected = value.equals(prefs.getString("app_theme", "DARK")) ? "  ✓" : "";
      EviHome.action(activity, panel, labels[i] + selected, new Runnable() {
        @Override public void run() {
          // apply() updates the in-memory preferences at once and writes to disk later, so the
          // recreated activity already sees the new value.
          prefs.edit().putString("app_theme", value).apply();
          dialog.dismiss();
          // recreate() rebuilds the activity so that its views are created again with the saved
          // theme value in place.
          activity.recreate();
        }
      });
    }
    EviHome.action(activity, panel, "Отмена", new Runnable() {
      @Override public void run() { dialog.dismiss(); } });
    dialog.setContentView(panel);
    dialog.show();
    EviModernUi.size(dialog, activity);
  }
}
