/*
 * Turns a layout of digit, point and clear buttons into key strings and forwards each press to the
 * host activity, which must implement KeyPressListener. The strings in BUTTON_KEYS are the single
 * characters that NumericInputFragment.handleKey accepts, so a host can pass them straight
 * through.
 */
package ru.albeno.mtrade;

import android.view.View;
import android.widget.Button;

import java.util.Map;

import ru.evitrade.app.R;

public class NumericKeyboardFragment extends androidx.fragment.app.Fragment
        implements android.view.View.OnClickListener {

    private KeyPressListener listener;

    static final java.util.Map<Integer, String> BUTTON_KEYS = new java.util.HashMap<Integer, String>() {
        {
            put(R.id.button_digit_1, "1");
            put(R.id.button_digit_2, "2");
            put(R.id.button_digit_3, "3");
            put(R.id.button_digit_4, "4");
            put(R.id.button_digit_5, "5");
            put(R.id.button_digit_6, "6");
            put(R.id.button_digit_7, "7");
            put(R.id.button_digit_8, "8");
            put(R.id.button_digit_9, "9");
            put(R.id.button_digit_0, "0");
            put(R.id.button_dot, ".");
            put(R.id.buttonClear, "C");
        }
    };

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        try {
            // The host is bound when the fragment is attached. A host that lacks the interface
            // fails here, with a message naming it, rather than at the first key press.
            listener = (KeyPressListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString()
                  + " должен реализовывать интерфейс KeyPressListener");
        }
    }

    @Override
    public void onClick(android.view.View view) {
        String keyValue = BUTTON_KEYS.get(view.getId());
        // Presses from views that are not in the map are ignored.
        if (keyValue != null)
            listener.onKeyPressed(keyValue);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.numeric_keyboard_fragment, container, false);

        // Every id in BUTTON_KEYS must exist in the inflated layout, because a null from
        // findViewById would fail at setOnClickListener.
        for (Map.Entry<Integer, String> entry : BUTTON_KEYS.entrySet()) {
            Button button = view.findViewById(entry.getKey());
            button.setOnClickListener(this);
        }

        return view;

    }

    public interface KeyPressListener {

        void onKeyPressed(String key);

    }

}
