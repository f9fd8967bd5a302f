/*
 * Styles an update banner and, when a tap on a view tagged "create" meets a visible TextView
 * tagged "evi_update_banner" whose text has not yet been offered in this activity, holds the tap
 * back behind a dialog. Two weak maps keyed by activity keep per-activity state: the banner text
 * already shown, and a flag set while the held-back action is replayed. Continuing or cancelling
 * replays it by calling the activity's eviPanel(View) through reflection. Updating calls
 * EviUpdates.open(Activity) the same way.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.WeakHashMap;

public final class EviUpdateNotice {
    private static final WeakHashMap<Activity, String> shown = new WeakHashMap<Activity, String>();
    private static final WeakHashMap<Activity, Boolean> resuming = new WeakHashMap<Activity, Boolean>();

    /**
     * Background, stroke and text colour all follow the outdated flag, so one banner can be
     * restyled between its two states; its margins come from spaced.
     */
    public static void decorate(TextView banner, boolean outdated) {
        Context c = banner.getContext();
        banner.setLayoutParams(spaced(c));
        banner.setTextSize(16f);
        banner.setTypeface(null, Typeface.BOLD);
        banner.setTextColor(outdated ? 0xFFFFE0B2 : 0xFFD5F4FF);
        GradientDrawable fill = EviModernUi.bg(c, outdated ? 0xFF693E20 : 0xFF244C65);
        fill.setStroke(EviModernUi.dp(c, 2), outdated ? 0xFFF2A34F : 0xFF65BEDC);
        banner.setBackground(fill);
        banner.setPadding(EviModernUi.dp(c,14), EviModernUi.dp(c,12), EviModernUi.dp(c,14), EviModernUi.dp(c,12));
    }

    /**
     * Full width and content height, with 12 dp above and 10 dp below, converted for the screen
     * density through EviModernUi.dp.
     */
    public static LinearLayout.LayoutParams spaced(Context c) {
        LinearLayout.LayoutParams p =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = EviModernUi.dp(c, 12); p.bottomMargin = EviModernUi.dp(c, 10); return p;
    }

    /**
     * Returns true only when the dialog was shown and the caller must stop; a false lets the
     * original tap proceed. The message is recorded before the dialog opens, so a repeat tap under
     * the same banner text goes straight through, while a changed text shows the dialog again.
     */
    public static boolean beforeCreate(Activity a, View original) {
        if (Boolean.TRUE.equals(resuming.get(a)) || !"create".equals(original.getTag()) || a.isFinishing()) return false;
        View dv = a.getWindow().getDecorView();
        View label = dv.findViewWithTag("evi_update_banner");
        if (!(label instanceof TextView) || label.getVisibility() != View.VISIBLE) return false;
        String message = ((TextView) label).getText().toString();
        if (message.equals(shown.get(a))) return false; shown.put(a, message);
        Dialog d = EviModernUi.dialog(a); LinearLayout panel = EviModernUi.body(a);
        TextView title = EviModernUi.text(a, "Доступна новая версия EviTrade", 21);
        title.setTextColor(0xFFFFCA86); panel.addView(title);
        panel.addView(EviModernUi.text(a, message, 15));
        panel.addView(EviModernUi.text(a, "Можно обновить приложение сейчас или продолжить создание документа.", 15));
        Button update = EviModernUi.button(a, "Проверить и обновить");
        Button keepWorking = EviModernUi.button(a, "Продолжить создание");
        panel.addView(update, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,EviModernUi.dp(a,50)));
        panel.addView(keepWorking, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,EviModernUi.dp(a,50)));
        // dismiss does not fire the cancel listener, so choosing update does not also replay
        // document creation; only a cancel, such as the back key, reaches the resume below.
        update.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); update(a); } });
        keepWorking.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); resume(a, original); } });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface i){ resume(a, original); } });
        d.setContentView(panel); d.show(); EviModernUi.size(d, a); return true;
    }
    static void resume(Activity a, View original) {
        // Lets beforeCreate pass the click through while eviPanel runs.
        resuming.put(a, true);
        // getMethod finds only public methods, so eviPanel must be public on the activity's class.
        // Any reflection failure, including an exception thrown inside eviPanel, ends in a toast
        // asking for another tap, and finally clears the flag either way.
        try { a.getClass().getMethod("eviPanel", View.class).invoke(a, original); }
        catch (Exception e) { Toast.makeText(a, "Повторите нажатие «Создать»", Toast.LENGTH_SHORT).show(); }
        finally { resuming.remove(a); }
    }
    static void update(Activity a) {
        try { Class.forName("ru.albeno.mtrade.EviUpdates").getMethod("open", Activity.class).invoke(null, a); }
        catch (Exception e) { Toast.makeText(a, "Откройте проверку обновлений в настройках", Toast.LENGTH_SHORT).show(); }
    }
}
