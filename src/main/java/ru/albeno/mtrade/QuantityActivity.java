/*
 * Asks for the quantity of a picked product. The keyboard fragment reports each key through
 * onKeyPressed, which forwards it to the input fragment. done reads the value and returns the
 * incoming intent, with the quantity added, as the result.
 */
package ru.albeno.mtrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.evitrade.app.R;

/** Asks the quantity of the picked product on the numeric keyboard and returns it with the product. */
public class QuantityActivity extends androidx.fragment.app.FragmentActivity implements NumericKeyboardFragment.KeyPressListener {
    NumericInputFragment input;

    @Override protected void onCreate(Bundle saved) {
        MainActivity.theme(this);
        super.onCreate(saved);
        setContentView(R.layout.quantity);
        ((TextView) findViewById(R.id.quantity_product)).setText(getIntent().getStringExtra("descr"));
        // The fragment manager restores the fragments after recreation, so they are added only on
        // a fresh start. commitNow makes them findable on the next line.
        if (saved == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.quantity_input, new NumericInputFragment())
                    .add(R.id.quantity_keyboard, new NumericKeyboardFragment()).commitNow();
        }
        input = (NumericInputFragment) getSupportFragmentManager().findFragmentById(R.id.quantity_input);
        findViewById(R.id.quantity_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { done(); }
        });
    }

    @Override public void onKeyPressed(String key) {
        input.handleKey(key);
    }

    void done() {
        double value;
        try { value = input.getValue(); } catch (NumberFormatException e) { value = 0; }
        // Parse errors become 0, and the negated test also rejects NaN, so only positive values
        // are returned.
        if (!(value > 0)) {
            Toast.makeText(this, "Укажите количество больше нуля", Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent(getIntent()).putExtra("quantity", value));
        finish();
    }
}
