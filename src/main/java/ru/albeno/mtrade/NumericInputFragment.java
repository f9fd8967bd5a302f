/*
 * Holds a quantity in an EditText and edits it one key at a time. handleKey accepts the
 * single-character keys "0" to "9", "." and "C", and appendChar drops a leading zero. A back
 * button removes the last character. The key paths here start the field at "0" and fall back to
 * "0", never leaving it empty, so getValue has a number to parse.
 */
package ru.albeno.mtrade;

import android.view.View;
import android.widget.EditText;

import ru.evitrade.app.R;

public class NumericInputFragment extends androidx.fragment.app.Fragment {

    EditText quantityField;

    /**
     * A leading zero is dropped unless it begins a decimal. For example, "0" then 5 gives "05",
     * shown as "5"; "0." then 5 stays "0.5"; and "0" then 0 gives "0".
     */
    private void appendChar(char character) {
        String value = quantityField.getText().toString() + character;
        if (value.length() > 1)
            if (value.charAt(0) == '0' && !value.substring(0, 2).equals("0."))
                quantityField.setText(value.substring(1));
            else
                quantityField.setText(value);
        else
            quantityField.setText(value);
    }

    public double getValue() {
        // "0." parses as 0.0, so a trailing point is accepted.
        return Double.parseDouble(quantityField.getText().toString());
    }

    public void appendDecimalPoint() {
        // Only one point is allowed; a second press does nothing.
        if (quantityField.getText().toString().indexOf('.') < 0)
            appendChar('.');
    }

    public void handleKey(String key) {
        if (key == null)
            return;
        if (key.length() != 1)
            return;
        char character = key.charAt(0);
        switch (character) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                this.appendChar(character);
                break;
            case '.':
                this.appendDecimalPoint();
                break;
            case 'C':
                this.quantityField.setText("0");
                break;
        }
    }

    public void setValue(double value) {
        // stripTrailingZeros with toPlainString prints 2.50 as "2.5" and 100.0 as "100" instead of
        // "1E+2".
        this.quantityField.setText(java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.numeric_input_fragment, container, false);

        this.quantityField = view.findViewById(R.id.etQuantity);
        this.quantityField.setText("0");
        android.widget.Button buttonQuantityBack = view.findViewById(R.id.buttonQuantityBack);
        buttonQuantityBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                String quantityString = NumericInputFragment.this.quantityField.getText().toString();
                // Deleting the only character resets the field to "0". For example, "12" becomes
                // "1", and "7" becomes "0".
                if (quantityString.length() > 1)
                    NumericInputFragment.this.quantityField.setText(quantityString.substring(0, quantityString.length() - 1));
                else
                    NumericInputFragment.this.quantityField.setText("0");
            }
        });

        return view;

    }

}
