/*
 * Passes each broadcast to EviPayments.background with the application context and a goAsync
 * result, so work can outlive onReceive.
 */
package ru.albeno.mtrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class EviPaymentsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EviPayments.background(context.getApplicationContext(), goAsync());
    }
}
