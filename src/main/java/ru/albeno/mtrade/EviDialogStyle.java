package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/** Оформляет диалог с id 15 как нижнюю шторку. */
public class EviDialogStyle {
    public static void apply(Activity activity, int id, Dialog dialog) {
        if (id != 15)
            return;
        Window window = dialog.getWindow();
        if (window == null)
            return;
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(EviSheet.color(activity, "mtSurface", 0xFF182233));
        shell.setCornerRadius(EviSheet.dp(activity, 24));
        window.setBackgroundDrawable(shell);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(EviSheet.res(activity, "EviSheetAnimation", "style"));
        int width = activity.getResources().getDisplayMetrics().widthPixels - EviSheet.dp(activity, 24);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
