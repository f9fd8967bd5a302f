/*
 * Runs on the UI thread after EviPaymentsLoader's read fails, marking the button as lacking data
 * and hiding the overdue card.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class EviPaymentsFailTask implements Runnable {
        final EviPaymentsLoader loader;
        private final Activity activity;
        private final View target;
        private final View card;

        EviPaymentsFailTask(EviPaymentsLoader loader, Activity activity, View target, View card) {
        this.loader = loader;
                this.activity = activity;
                this.target = target;
                this.card = card;
        }

        public void run() {
        // Skipped when the activity is finishing or the target is not a TextView; the card then
        // stays as it was.
        if (!activity.isFinishing() && target instanceof TextView) {
        ((TextView) target).setText("₽ ?");
        target.setContentDescription("Оплаты. Данные временно недоступны");
        if (card != null) card.setVisibility(View.GONE);
        }
        }
        }
