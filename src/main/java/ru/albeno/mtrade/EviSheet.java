/*
 * Turns the activity's menus into bottom-sheet dialogs and keeps on-screen toolbar buttons in step
 * with menu state. show first offers the tapped view to EviSettings.handle. Otherwise it refreshes
 * the options menu with onPrepareOptionsMenu and either runs a single action_ item, runs the only
 * create item, or builds a sheet. The sheet lists visible items filtered by resource entry name,
 * each styled by row and wired to EviSheetClick. sync, syncCreate and tools copy visibility and
 * enabled state from a menu onto views found by id or tag. color, dp and res resolve theme
 * attributes, density and resources by name.
 */
package ru.albeno.mtrade;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import ru.evitrade.app.R;

public class EviSheet {

  /**
   * Resolves a theme attribute by its name. resolveRefs is true, so an attribute that points at a
   * color resource yields the final ARGB value. When the theme cannot resolve the attribute,
   * fallback is returned.
   */
  public static int color(Context context, String name, int fallback) {
    int id = res(context, name, "attr");
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(id, value, true)) return value.data;
    return fallback;
  }

  public static void contact(Context context, LinearLayout sheet) {
    TextView value = new TextView(context);
    value.setText("developer@mail.example");
    value.setTextSize(14);
    value.setTextColor(color(context, "mtSecondary", 0xFFACB9CF));
    int gap = dp(context, 8);
    value.setPadding(0, gap, 0, gap);
    sheet.addView(value);
  }

  public static int dp(Context context, int value) {
    // Truncates rather than rounds: at density 2.625, 13dp gives 34.125, which becomes 34px.
    return (int) (value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Adds a 40x4dp bar centred at the top of the sheet, with a 16dp gap before the title.
   */
  public static void handle(Context context, LinearLayout sheet) {
    View handle = new View(context);
    handle.setBackgroundColor(color(context, "mtStroke", 0xFF627A92));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 4));
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.setMargins(0, 0, 0, dp(context, 16));
    sheet.addView(handle, params);
  }

  public static int res(Context context, String name, String type) {
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  public static void row(Context context, TextView text, MenuItem item) {
    // Disabled items get the secondary text color. 0xFFEDF2FC is used only when the chosen
    // attribute cannot be resolved.
    text.setTextColor(color(context, item.isEnabled() ? "mtPrimaryText" : "mtSecondary", 0xFFEDF2FC));
    text.setBackgroundResource(res(context, "evi_sheet_row", "drawable"));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(context, 8), 0, 0);
    text.setLayoutParams(params);
    text.setMinimumHeight(dp(context, 60));
    // The icon is chosen from substrings of the item's entry name, and the first match wins. A
    // name containing both "create" and "delete" gets the create icon, action_show_payments_stats
    // gets the stats icon, and a name that matches nothing gets the general icon.
    String name = context.getResources().getResourceEntryName(item.getItemId());
    String icon = "evi_sheet_general";
    if (name.contains("create")) icon = "evi_sheet_create";
    else if (name.contains("delete")) icon = "evi_sheet_delete";
    else if (name.contains("stats")) icon = "evi_sheet_stats";
    else if (name.contains("filter")) icon = "evi_sheet_filter";
    else if (name.contains("sort")) icon = "evi_sheet_sort";
    else if (name.contains("settings")) icon = "evi_sheet_settings";
    else if (name.contains("backup")) icon = "evi_sheet_backup";
    else if (name.contains("exit")) icon = "evi_sheet_exit";
    else if (name.contains("routes")) icon = "evi_sheet_routes";
    text.setCompoundDrawablesWithIntrinsicBounds(res(context, icon, "drawable"), 0, 0, 0);
    text.setCompoundDrawablePadding(dp(context, 16));
    EviTiles.label(text);
  }

  public static void show(final MainActivity activity, View source) {
    // A view tagged "settings" is fully handled by EviSettings, so nothing more happens here.
    if (EviSettings.handle(activity, source)) return;
    // The view's tag must be a non-null String naming the group.
    String group = (String) source.getTag();
    Menu menu;
    boolean settings = "settings".equals(group);
    if (settings) menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    else {
      menu = activity.optionsMenu;
      // No sheet or action can run until the activity holds an options menu.
      if (menu == null) return;
      // Refreshes visibility and enabled state so that the checks below see current values.
      activity.onPrepareOptionsMenu(menu);
      // A tag starting with action_ names one item by the view's id. That item runs only if it is
      // visible and enabled, and no sheet is shown either way.
      if (group.startsWith("action_")) {
        MenuItem item = menu.findItem(source.getId());
        if (item != null && item.isVisible() && item.isEnabled()) activity.onOptionsItemSelected(item);
        return;
      }
    }
    // For the create group, a single enabled create item runs at once instead of showing a one-row
    // sheet.
    if (!settings && "create".equals(group) && singleCreate(activity, menu)) return;
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout sheet = new LinearLayout(activity);
    sheet.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(activity, 20);
    sheet.setPadding(pad, pad, pad, pad);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(color(activity, "mtSurface", 0xFF344B64));
    bg.setCornerRadius(dp(activity, 24));
    sheet.setBackground(bg);
    TextView title = new TextView(activity);
    String titleText = "Действия";
    if (settings) titleText = "Настройки EviTrade";
    else if ("create".equals(group)) titleText = "Новый документ";
    title.setText(titleText);
    title.setTextSize(20);
    title.setTextColor(color(activity, "mtPrimaryText", 0xFFEDF2FC));
    title.setTypeface(titleFont(activity));
    handle(activity, sheet);
    sheet.addView(title);
    if (settings) contact(activity, sheet);
    for (int index = 0; index < menu.size(); index++) {
      MenuItem item = menu.getItem(index);
      if (!item.isVisible()) continue;
      int id = item.getItemId();
      String name = activity.getResources().getResourceEntryName(id);
      // In the options menu a fixed set of names is always skipped. The inequality keeps
      // action_create_ items only for the create group: an item named action_create_x gives true
      // != true and stays in group "create", but gives true != false and is skipped in any other
      // group.
      if (settings) {
          if ("nav_orders".equals(name) || "nav_payments".equals(name)
                  || "nav_messages".equals(name) || "nav_exchange".equals(name)) continue;
      } else if ("action_data_filter".equals(name) || "action_sort_orders".equals(name)
              || "action_settings".equals(name) || "action_backup".equals(name)
              || "action_refresh_route".equals(name)
              || "action_check_box_only_not_worked_out".equals(name)
              || name.startsWith("action_create_") != "create".equals(group)
              || "action_data_filter_as_action".equals(name)) continue;
      TextView text = new TextView(activity);
      text.setId(id);
      text.setText(item.getTitle());
      text.setTextSize(16);
      text.setTextColor(0xFF3C536E);
      text.setGravity(Gravity.CENTER_VERTICAL);
      text.setMinimumHeight(dp(activity, 56));
      int textPad = dp(activity, 12);
      text.setPadding(textPad, textPad, textPad, textPad);
      boolean enabled = item.isEnabled();
      text.setEnabled(enabled);
      if (!enabled) text.setTextColor(0xFF6C7786);
      text.setOnClickListener(new EviSheetClick(activity, dialog, item, settings));
      // row runs after the color and enabled settings above and sets the text color again, so its
      // themed colors are the ones shown.
      row(activity, text, item);
      sheet.addView(text);
    }
    if (settings) {
        EviUpdates.addSettings(activity, sheet, dialog);
        EviHome.settings(activity, sheet, dialog);
    }
    // The scroll view lets a long menu scroll. Its padding leaves 12dp at the sides and bottom and
    // none at the top.
    ScrollView scroll = new ScrollView(activity);
    int outer = dp(activity, 12);
    scroll.setPadding(outer, 0, outer, outer);
    scroll.addView(sheet);
    dialog.setContentView(scroll);
    Window window = dialog.getWindow();
    window.setGravity(Gravity.BOTTOM);
    // A transparent window background lets the sheet's rounded GradientDrawable show instead of a
    // rectangular window frame.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setWindowAnimations(res(activity, "EviSheetAnimation", "style"));
    dialog.show();
    // Set after show() so the width fills the screen while the height wraps the content. With
    // bottom gravity, the sheet therefore sits on the lower edge.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  // Runs the create action directly when exactly one visible create item exists.
  public static boolean singleCreate(MainActivity activity, Menu menu) {
    // Counts visible action_create_ items and remembers the last one, so only is non-null whenever
    // count is 1.
    int count = 0;
    MenuItem only = null;
    for (int index = 0; index < menu.size(); index++) {
      MenuItem item = menu.getItem(index);
      if (!item.isVisible()) continue;
      String name = activity.getResources().getResourceEntryName(item.getItemId());
      if (name.startsWith("action_create_")) {
        count++;
        only = item;
      }
    }
    // Zero items, several items, or a single disabled item return false, and show then builds the
    // sheet.
    if (count == 1 && only.isEnabled()) {
      activity.onOptionsItemSelected(only);
      return true;
    }
    return false;
  }

  /**
   * Mirrors menu visibility onto the filter and sort views that share the menu items' ids, then
   * updates the create button and the section tool bars. A view is hidden when its item is missing
   * or invisible, and a view that is absent is skipped.
   */
  public static void sync(MainActivity activity, Menu menu) {
    View filter = activity.findViewById(R.id.action_data_filter);
    if (filter != null) {
      MenuItem item = menu.findItem(R.id.action_data_filter);
      filter.setVisibility(item != null && item.isVisible() ? View.VISIBLE : View.GONE);
    }
    View sort = activity.findViewById(R.id.action_sort_orders);
    if (sort != null) {
      MenuItem item = menu.findItem(R.id.action_sort_orders);
      sort.setVisibility(item != null && item.isVisible() ? View.VISIBLE : View.GONE);
    }
    syncCreate(activity, menu);
    tools(activity, menu);
    EviHome.sync(activity);
  }

  /**
   * Shows the create-tagged view when at least one visible item's entry name starts with
   * action_create_, and hides it otherwise. Without such a view the method returns at once.
   */
  public static void syncCreate(MainActivity activity, Menu menu) {
    View main = activity.findViewById(android.R.id.content);
    View button = main.findViewWithTag("create");
    if (button == null) return;
    boolean visible = false;
    for (int index = 0; index < menu.size(); index++) {
      MenuItem item = menu.getItem(index);
      if (!item.isVisible()) continue;
      String name = activity.getResources().getResourceEntryName(item.getItemId());
      if (name.startsWith("action_create_")) visible = true;
    }
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Loads the bold font from assets on each call. If createFromAsset throws a RuntimeException,
   * the default bold face is used instead.
   */
  public static Typeface titleFont(Context context) {
    try {
      return Typeface.createFromAsset(context.getAssets(), "fonts/evi_manrope_700.ttf");
    } catch (RuntimeException e) {
      return Typeface.DEFAULT_BOLD;
    }
  }

  public static void tools(MainActivity activity, Menu menu) {
    View main = activity.findViewById(android.R.id.content);
    // Sections 1, 2, 3 and 4 each show their own tool bar and hide the others. Any other value
    // hides all four.
    int page = activity.eviCurrentSection();
    View routes = main.findViewWithTag("routes_tools");
    if (routes != null) routes.setVisibility(page == 1 ? View.VISIBLE : View.GONE);
    View orders = main.findViewWithTag("orders_actions");
    if (orders != null) orders.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
    View payments = main.findViewWithTag("payments_tools");
    if (payments != null) payments.setVisibility(page == 3 ? View.VISIBLE : View.GONE);
    View messages = main.findViewWithTag("messages_tools");
    if (messages != null) messages.setVisibility(page == 4 ? View.VISIBLE : View.GONE);
    // These three buttons share ids with menu items and copy only the enabled flag from them.
    // Their visibility is left alone, and a missing item leaves the button unchanged.
    View clear = activity.findViewById(R.id.action_delete_closed_payments);
    if (clear != null) {
      MenuItem item = menu.findItem(R.id.action_delete_closed_payments);
      if (item != null) clear.setEnabled(item.isEnabled());
    }
    View stats = activity.findViewById(R.id.action_show_payments_stats);
    if (stats != null) {
      MenuItem item = menu.findItem(R.id.action_show_payments_stats);
      if (item != null) stats.setEnabled(item.isEnabled());
    }
    View readed = activity.findViewById(R.id.action_delete_readed_messages);
    if (readed != null) {
      MenuItem item = menu.findItem(R.id.action_delete_readed_messages);
      if (item != null) readed.setEnabled(item.isEnabled());
    }
  }
}
