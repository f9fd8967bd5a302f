package ru.albeno.mtrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** Перекрашивает стандартный AlertDialog в оформление EVI. */
public final class EviDialogSkin {
    public static void prepare(Dialog dialog) {
        if (!(dialog instanceof AlertDialog))
            return;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface ignored) {
                apply(dialog);
            }
        });
        if (dialog.isShowing())
            apply(dialog);
    }

    static void apply(Dialog owner) {
        Context context = owner.getContext();
        Window window = owner.getWindow();
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View root = window.getDecorView();
        root.setBackground(EviModernUi.bg(context, 0xFF17283C));
        root.setPadding(EviModernUi.dp(context, 6), EviModernUi.dp(context, 8),
                EviModernUi.dp(context, 6), EviModernUi.dp(context, 8));
        paint(root, context);
        root.setBackground(EviModernUi.bg(context, 0xFF17283C));
        AlertDialog alert = (AlertDialog) owner;
        int[] controls = {
                AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL};
        for (int control : controls) {
            Button button = alert.getButton(control);
            if (button == null)
                continue;
            button.setTextColor(control == AlertDialog.BUTTON_POSITIVE
                    ? 0xFFBCEBD9 : 0xFFDCE8F4);
            button.setTextSize(15f);
            button.setAllCaps(false);
            button.setMinHeight(EviModernUi.dp(context, 48));
            button.setBackground(EviModernUi.bg(context, control == AlertDialog.BUTTON_POSITIVE
                    ? 0xFF235C4C : 0xFF233B52));
        }
        int width = context.getResources().getDisplayMetrics().widthPixels
                - EviModernUi.dp(context, 28);
        window.setLayout(Math.min(width, EviModernUi.dp(context, 540)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int animation = context.getResources().getIdentifier(
                "EviSheetAnimation", "style", context.getPackageName());
        if (animation != 0)
            window.setWindowAnimations(animation);
    }

    static void paint(View view, Context context) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(0xFFE0EAF4);
            try {
                text.setTypeface(Typeface.createFromAsset(
                        context.getAssets(), "fonts/evi_manrope_700.ttf"));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getId() != android.R.id.content)
                group.setBackgroundColor(Color.TRANSPARENT);
            for (int i = 0; i < group.getChildCount(); i++)
                paint(group.getChildAt(i), context);
        }
    }
}
