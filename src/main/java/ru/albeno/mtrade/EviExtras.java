/*
 * Adds local favorites, new-product marks and client notes to the client and product list screens.
 * bind inserts a row of mode buttons into the list layout and a long-press handler, and the chosen
 * mode is kept per activity in modes. filter reads that mode to drop rows from a list cursor.
 * decorateClient and decorateProduct restyle each row from the same local stores, while details
 * and editNote open dialogs whose actions change those stores and then call refresh. home wires
 * the start-screen tiles, one of which opens the product list already in new-products mode.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

public final class EviExtras {
  // 0 = все, 1 = избранное, 2 = новинки
  static final WeakHashMap<Activity, Integer> modes = new WeakHashMap();
  /**
   * Activities that were never switched get mode 0; the weak keys let a finished activity's entry
   * disappear with it.
   */
  static int mode(Activity a) { Integer m = modes.get(a); return m == null ? 0 : m.intValue(); }
  /**
   * The screen kind is decided by the activity's simple class name, so a subclass with another
   * name is treated as a product list.
   */
  static boolean clients(Activity a) { return a.getClass().getSimpleName().equals("ClientsActivity"); }

  /**
   * Chooses a debt text color that stays readable on the themed surface: a surface whose
   * red+green+blue sum is at most 550 counts as dark. The fallback 0xFF182233 sums 24+34+51=109,
   * so it is dark and gets the light tones; selected picks the red pair used for overdue amounts.
   */
  static int color(Context c, boolean selected) {
    int surface = EviModernUi.themed(c, "mtSurface", 0xFF182233);
    boolean dark = Color.red(surface) + Color.green(surface) + Color.blue(surface) <= 550;
    return selected ? (dark ? 0xFFFF8395 : 0xFFB52B4D) : (dark ? 0xFFE9C47B : 0xFF926222);
  }
  /**
   * Client screens are reloaded through a public eviRefreshExtras method looked up by reflection;
   * any failure, including a missing method, is only logged.
   */
  static void refresh(Activity a) {
    try {
      if (clients(a)) a.getClass().getMethod("eviRefreshExtras").invoke(a);
      else EviModernUi.refresh(a);
    } catch (Exception e) { Log.w("EviTradeLocal", "List refresh", e); }
  }
  /**
   * Stops when the list container is missing or not a LinearLayout, or when a view tagged
   * evi_local_filters is already found, so repeated calls never add a second filter row.
   */
  public static void bind(final Activity a) {
    boolean clients = clients(a);
    View list = a.findViewById(EviHome.id(a, clients ? "LinearLayoutClientsList" : "LinearLayoutNomenclatureList"));
    if (!(list instanceof LinearLayout) || EviHome.tag(a, "evi_local_filters") != null) return;
    // An activity started from the new-products tile begins in mode 2 before the buttons are
    // painted.
    if (a.getIntent().getBooleanExtra("evi_start_new", false)) modes.put(a, Integer.valueOf(2));
    HorizontalScrollView scroll = new HorizontalScrollView(a);
    scroll.setTag("evi_local_filters"); scroll.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(a);
    // The scroll row is inserted at index 1 of the list container, just below its first child.
    row.setPadding(EviModernUi.dp(a,8),0,EviModernUi.dp(a,8),EviModernUi.dp(a,4)); scroll.addView(row);
    ((LinearLayout)list).addView(scroll,1,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    // The array index is the mode value stored in modes and passed to EviLocalRules.keep, so the
    // order must stay all, favorites, new.
    String[] names = clients ? new String[]{"Все","Избранное"} : new String[]{"Все","Избранное","Новинки"};
    for (int i=0;i<names.length;i++) {
      final int n = i; TextView b = EviModernUi.text(a,names[i],13); b.setTag("evi_local_mode_" + i); b.setSingleLine(true); b.setGravity(Gravity.CENTER); b.setPadding(EviModernUi.dp(a,12),EviModernUi.dp(a,8),EviModernUi.dp(a,12),EviModernUi.dp(a,8)); b.setContentDescription(names[i] + ". Для добавления в избранное удерживайте строку");
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,EviModernUi.dp(a,44)); p.rightMargin = EviModernUi.dp(a,5); row.addView(b,p);
      EviTiles.label(b);
      // On product screens the favorite and new buttons become 44dp icon squares: the icon is
      // moved out of the compound drawables into layer 1 of a LayerDrawable whose layer 0 is the
      // colored background, which paint later recolors in place. A click stores the mode, repaints
      // all buttons, then reloads the list.
      if (!clients&&i>0){b.setText("");b.setCompoundDrawablePadding(0);b.setPadding(0,0,0,0);EviTiles.icon(b,i==1?"favorite":"new",24);Drawable ic=b.getCompoundDrawables()[0];if(ic!=null){b.setCompoundDrawables(null,null,null,null);b.setBackground(new LayerDrawable(new Drawable[]{EviModernUi.bg(a,mode(a)==i?0xFF284B62:0xFF192D42),new EviCenteredIcon(ic,EviModernUi.dp(a,24))}));}p.width=EviModernUi.dp(a,44);b.setLayoutParams(p);b.setContentDescription(names[i]);b.setTag("evi_local_mode_"+i);}b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ modes.put(a, Integer.valueOf(n)); paint(a); refresh(a); }});
    }
    // Product screens fall back to listViewNomenclature when lvNomenclature is not a ListView.
    paint(a); View lv = a.findViewById(EviHome.id(a,clients ? "lvClients" : "lvNomenclature")); if (!(lv instanceof ListView) && !clients) lv = a.findViewById(EviHome.id(a,"listViewNomenclature"));
    // Long-press opens details only for non-folder rows backed by a Cursor; returning false
    // otherwise leaves the press to default handling.
    if (lv instanceof ListView) ((ListView)lv).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){public boolean onItemLongClick(AdapterView<?> parent,View view,int pos,long id){Object o=parent.getItemAtPosition(pos); if(!(o instanceof Cursor)) return false; Cursor c=(Cursor)o; if("1".equals(EviLocal.value(c,"isFolder"))) return false; details(a,c,clients); return true; }});
    // Opened from the "new products" tile: apply the filter right away.
    if (a.getIntent().getBooleanExtra("evi_start_new", false)) refresh(a);
  }
  /**
   * Repaints mode buttons 0 to 2, skipping absent ones such as mode 2 on client screens; layered
   * icon buttons get only their layer 0 gradient recolored so the icon survives.
   */
  static void paint(Activity a) { for(int i=0;i<3;i++){View b=EviHome.tag(a,"evi_local_mode_"+i); if(b==null) continue; if(!(b.getBackground() instanceof LayerDrawable)) b.setBackground(EviModernUi.bg(a,mode(a)==i?0xFF284B62:0xFF192D42)); else{Drawable d=((LayerDrawable)b.getBackground()).getDrawable(0);if(d instanceof GradientDrawable)((GradientDrawable)d).setColor(mode(a)==i?0xFF284B62:0xFF192D42);}b.setSelected(mode(a)==i);}}
  /**
   * Returns src unchanged when null or in mode 0; otherwise collects the kept row positions and
   * wraps src in EviMappedCursor over them, e.g. five rows where only 0, 2 and 4 pass give map
   * {0,2,4}. With the product folder hierarchy on, every folder row is kept and the result is
   * further wrapped in EviCatalogCursor; with it off, folders are dropped.
   */
  public static Cursor filter(Activity a, final Cursor src, boolean clients) {
    if (src == null || mode(a) == 0) return src; ArrayList<Integer> rows = new ArrayList(); Set<String> fav = EviLocal.read(a, clients ? "clients" : "products"); Set<String> fresh = EviLocal.read(a,"new");
    // The source position is saved because the scan moves the cursor row by row; the finally block
    // puts it back even if reading a row throws.
    int saved = src.getPosition(); boolean tree = !clients && EviGoodsFolders.hierarchy(a);
    try { for(int i=0;i<src.getCount();i++){src.moveToPosition(i); String k=EviLocal.key(src,clients); boolean f="1".equals(EviLocal.value(src,"isFolder")); boolean keep=f ? tree : EviLocalRules.keep(mode(a),fav.contains(k),fresh.contains(k)); if (keep) rows.add(Integer.valueOf(i));}}
    finally { src.moveToPosition(saved); }
    int[] map = new int[rows.size()]; for(int i=0;i<map.length;i++) map[i]=rows.get(i).intValue(); final CursorWrapper mapped = new EviMappedCursor(src,map);
    if (!tree) return mapped; return new EviCatalogCursor(mapped);
  }

  /**
   * Shows the label and formatted amount only when its absolute value exceeds 0.001, so a zero or
   * rounding-level balance leaves the view blank; unparseable or null text also blanks it.
   */
  static void debt(Context c,TextView v,String label,String raw,boolean overdue){try{double d=Double.parseDouble(raw);v.setText(Math.abs(d)>0.001?label+": "+EviPayments.money(d):"");v.setTextColor(color(c,overdue));v.setContentDescription(v.getText());}catch(Exception e){v.setText("");}}
  public static void decorateClient(View row, Cursor c) {
    Context x = row.getContext(); String key = EviLocal.key(c,true); String[] ids={"client_item_text1","client_item_text2","client_item_text3","client_item_text4"};View t=row.findViewById(x.getResources().getIdentifier(ids[0],"id",x.getPackageName()));
    // Row views are found by resource name: text1 gets the name and a favorite icon, text3 the
    // debt and text4 the overdue amount in the overdue color.
    if(t instanceof TextView){EviLocal.favorite(x,true,key);((TextView)t).setText(EviLocal.value(c,"descr"));}if(t instanceof TextView)EviTiles.icon((TextView)t,EviLocal.favorite(x,true,key)?"favorite":"",18);for(int i=2;i<4;i++){View d=row.findViewById(x.getResources().getIdentifier(ids[i],"id",x.getPackageName()));if(d instanceof TextView)debt(x,(TextView)d,i==2?"Долг":"Просрочено",EviLocal.value(c,i==2?"saldo":"saldo_past"),i==3);}
    // A non-empty local note replaces text2 with the address followed by the note on a new line.
    String note = EviLocal.note(x, key);
    if (note.length()>0) { View v=row.findViewById(x.getResources().getIdentifier(ids[1],"id",x.getPackageName())); if(v instanceof TextView) ((TextView)v).setText(EviLocal.value(c,"address")+"\nЗаметка: "+note); }
  }
  public static void decorateProduct(View row, Cursor c) {
    // Folder rows are left untouched. The favorite icon takes precedence over the new icon, and
    // fresh products get a НОВИНКА prefix and purple text on the view tagged evi_package_label.
    if ("1".equals(EviLocal.value(c,"isFolder"))) return; Context x=row.getContext(); String key=EviLocal.key(c,false); boolean fresh=EviLocal.fresh(x,key); boolean fav=EviLocal.favorite(x,false,key); Object pv = row.findViewWithTag("evi_package_label"); if (pv instanceof TextView) { TextView package_label=(TextView)pv; EviTiles.icon(package_label,fav?"favorite":(fresh?"new":""),18);package_label.setText((fresh?"НОВИНКА · ":"")+String.valueOf(package_label.getText())); if(fresh)package_label.setTextColor(0xFFCEB1FF); }
    // Fresh products get a 2dp purple border; other rows clear the content description, in case
    // the row view was last used for a fresh product.
    if(fresh){GradientDrawable bg=EviModernUi.bg(x,EviModernUi.themed(x,"mtSurface",0xFF192A3E));bg.setStroke(EviModernUi.dp(x,2),0xFFAA89DD);row.setBackground(bg);row.setContentDescription("Новинка. "+EviLocal.value(c,"descr"));} else row.setContentDescription(null);
  }
  /**
   * Builds a scrollable card listing only the non-empty fields, debts and note; the action buttons
   * appear only when the row has a non-empty key.
   */
  public static void details(final Activity a, Cursor c, final boolean clients) {
    final String id=EviLocal.key(c,clients), name=EviLocal.value(c,"descr"); final Dialog d=EviModernUi.dialog(a); LinearLayout l=EviModernUi.body(a); l.addView(EviModernUi.text(a,name,20));
    String[][] show={{"code","Код"},{"address","Адрес"},{"phone","Телефон"},{"edIzm","Единица"},{"nom_quantity","На складе"}};
    for(String[] k:show){String v=EviLocal.value(c,k[0]);if(v.length()>0)l.addView(EviModernUi.text(a,k[1]+": "+v,14));}
    // Select client is offered only when the screen was opened with evi_browse_only, and that
    // dialog closes only if selectClient reports success; the favorite button's label reflects the
    // state before toggling.
    if(clients){ for(int i=0;i<2;i++){String raw=EviLocal.value(c,i==0?"saldo":"saldo_past");if(raw.length()>0){TextView t=EviModernUi.text(a,"",15);debt(a,t,i==0?"Долг":"Просрочено",raw,i==1);l.addView(t);}} String nn=EviLocal.note(a,id); if(nn.length()>0) l.addView(EviModernUi.text(a,"Заметка: "+nn,14)); } if(id.length()>0){ if(clients&&a.getIntent().getBooleanExtra("evi_browse_only",false)) EviHome.action(a,l,"Выбрать клиента",new Runnable(){public void run(){if(EviHome.selectClient(a,id,name))d.dismiss();}}); EviHome.action(a,l,EviLocal.favorite(a,clients,id)?"Убрать из избранного":"В избранное",new Runnable(){public void run(){EviLocal.toggle(a,clients,id);d.dismiss();refresh(a);Toast.makeText(a,"Избранное обновлено",Toast.LENGTH_SHORT).show();}}); if(clients) EviHome.action(a,l,"Заметка по клиенту",new Runnable(){public void run(){d.dismiss();editNote(a,id,name);}}); }
    EviHome.action(a,l,"Закрыть",new Runnable(){public void run(){d.dismiss();}});
    // The size is applied after show: width is the screen width minus 24dp, capped at 520dp, and
    // height is 72% of the screen, e.g. 1440px on a 2000px-tall display.
    ScrollView sc=new ScrollView(a); sc.addView(l); d.setContentView(sc); d.show(); EviModernUi.size(d,a); d.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-EviModernUi.dp(a,24),EviModernUi.dp(a,520)),(int)(a.getResources().getDisplayMetrics().heightPixels*.72));
  }
  /**
   * Edits a client note kept on the device; input is capped at 2000 characters and saved trimmed,
   * after which the list is refreshed so rows show the new note. The soft keyboard resizes the
   * dialog instead of covering the field.
   */
  static void editNote(final Activity a,final String id,String name){final Dialog d=EviModernUi.dialog(a);LinearLayout l=EviModernUi.body(a);l.addView(EviModernUi.text(a,"Заметка · "+name,18));l.addView(EviModernUi.text(a,"Хранится на этом телефоне. В заказ и 1С не отправляется.",12));final EditText n=new EditText(a);n.setText(EviLocal.note(a,id));n.setTextColor(EviModernUi.themed(a,"mtPrimaryText",0xFFDCE8F4));n.setHint("Например: позвонить перед визитом");n.setHintTextColor(0xFF9CB0C2);n.setMinLines(3);n.setGravity(Gravity.TOP);n.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);n.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});l.addView(n,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));EviHome.action(a,l,"Сохранить",new Runnable(){public void run(){EviLocal.note(a,id,n.getText().toString().trim());d.dismiss();refresh(a);}});EviHome.action(a,l,"Отмена",new Runnable(){public void run(){d.dismiss();}});d.setContentView(l);d.show();EviModernUi.size(d,a);d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
  /**
   * The new tile shows how many keys the new set holds and opens the product list with
   * evi_browse_only and evi_start_new, so bind starts there in mode 2. The payments tile builds a
   * throwaway View carrying the nav_payments id, passes it to the activity's eviNavigate by
   * reflection, then syncs, showing a toast on any failure. The orders action block is hidden.
   */
  public static void home(final Activity a) { View b=EviHome.tag(a,"evi_home_new");if(b instanceof TextView){int n=EviLocal.read(a,"new").size();((TextView)b).setText(n>0?"Новинки · "+n:"Новинки");b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){Intent i=new Intent();i.setClassName(a,"ru.albeno.mtrade.NomenclatureActivity");i.putExtra("evi_browse_only",true);i.putExtra("evi_start_new",true);a.startActivity(i);}});}View p=EviHome.tag(a,"evi_home_payments");if(p!=null)p.setOnClickListener(new View.OnClickListener(){public void onClick(View v){try{View nav=new View(a);nav.setId(EviHome.id(a,"nav_payments"));a.getClass().getMethod("eviNavigate",View.class).invoke(a,nav);EviHome.sync(a);}catch(Exception e){Toast.makeText(a,"Не удалось открыть платежи",Toast.LENGTH_SHORT).show();}}}); View bb=EviHome.tag(a,"orders_actions");if(bb!=null)bb.setVisibility(View.GONE); }
}
