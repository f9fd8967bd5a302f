/*
 * Runs on the UI thread with EviPaymentsLoader's rows and shows the overdue state on the button
 * and optional card. The button's text, or EviDebtButton state, follows the distinct client count,
 * while the background colour, border and card visibility follow whether the list is empty.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.List;

class EviPaymentsRenderTask implements Runnable {
        final EviPaymentsLoader loader;
        private final Activity activity;
        private final View target;
        private final List rows;
        private final View card;

        EviPaymentsRenderTask(EviPaymentsLoader loader, Activity activity, View target, List rows, View card) {
        this.loader = loader;
                this.activity = activity;
            this.target = target;
                this.rows = rows;
                this.card = card;
        }

        public void run() {
        // Nothing is drawn if the activity is finishing or the target is not a TextView; the card
        // is then left untouched too.
        if (!activity.isFinishing() && target instanceof TextView) {
        // Counts clients, not rows: three overdue agreements of one client give 1.
        int count = EviPayments.clientCount(rows);
        TextView button = (TextView) target;
        if (button instanceof EviDebtButton) {
        ((EviDebtButton) button).state(count);
        } else {
        button.setText(count > 0 ? "₽ !" : "₽");
        }
        button.setContentDescription("Просроченные долги. Клиентов: " + count +
        ". " + EviPayments.money(EviPayments.total(rows)));
        GradientDrawable bg = new GradientDrawable();
        // Radius and stroke scale with density: at 2.5 the radius is 55 px and ceil gives a 3 px
        // stroke.
        bg.setCornerRadius(22f * activity.getResources().getDisplayMetrics().density);
        bg.setColor(rows.isEmpty() ? 0xff1d3046 : 0xff85273f);
        if (!rows.isEmpty()) bg.setStroke(
        (int)Math.ceil(activity.getResources().getDisplayMetrics().density), 0xffed6683);
        button.setBackground(bg);
        // The card is updated only if it is a TextView, and it is hidden when no rows are overdue.
        if (card instanceof TextView) {
        card.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) card).setText("!  ПРОСРОЧЕННЫЕ ДОЛГИ  ›\n" +
        EviPayments.clientsLabel(count) + " · " + EviPayments.money(EviPayments.total(rows)));
        card.setContentDescription("Открыть просроченные долги. Клиентов: " +
        count + ". Сумма: " + EviPayments.money(EviPayments.total(rows)));
        }
        }
        }
        }
