/*
 * Background job queued by EviPayments.attach: it reads overdue rows through the application
 * context and posts a render or fail task to the activity's UI thread.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.view.View;

import java.util.List;

class EviPaymentsLoader implements Runnable {
        private final Activity activity;
        private final View target;
        private final View card;

        EviPaymentsLoader(Activity activity, View target, View card) {
        this.activity = activity;
                this.target = target;
                this.card = card;
        }

        public void run() {
        try {
        // Any exception from read, including a null cursor, goes to the fail task.
        List rows = EviPayments.read(activity.getApplicationContext());
        activity.runOnUiThread(new EviPaymentsRenderTask(this, activity, target, rows, card));
        } catch (Exception e) {
        activity.runOnUiThread(new EviPaymentsFailTask(this, activity, target, card));
        }
        }
        }
