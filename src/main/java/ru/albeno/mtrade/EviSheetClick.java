/*
 * Click handler tying a dialog row to one menu item: it closes the dialog, then sends the item to
 * the activity's options handling or, in navigate mode, to eviNavigate with the clicked view.
 */
package ru.albeno.mtrade;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;

import ru.evitrade.app.R;

public class EviSheetClick implements View.OnClickListener {
    Dialog dialog;
    MainActivity activity;
    MenuItem menuItem;
    boolean navigate;
    public EviSheetClick(MainActivity activity, Dialog dialog, MenuItem item, boolean nav) {
        this.activity = activity;
        this.dialog = dialog;
        this.menuItem = item;
        this.navigate = nav;
    }
    @Override
    public void onClick(View v) {
        // Dismissed before the checks, so a disabled or hidden item still closes the dialog.
        this.dialog.dismiss();
        MainActivity activity = this.activity;
        MenuItem item = this.menuItem;
        if (!item.isEnabled() || !item.isVisible()) return;
        // The backup item ignores navigate mode.
        if (item.getItemId() == R.id.action_backup) activity.onOptionsItemSelected(item);
        else {
            if (this.navigate) activity.eviNavigate(v);
            else activity.onOptionsItemSelected(item);
        }
    }
}
