/*
 * A TextView whose text is empty or only whitespace measures to zero height while keeping its
 * measured width, so it takes no vertical space in a row.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** Пустой текст не занимает высоту строки. */
public class EviListText extends TextView {
    public EviListText(Context context) { super(context); }
    public EviListText(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (TextUtils.getTrimmedLength(getText()) == 0)
            setMeasuredDimension(getMeasuredWidth(), 0);
    }
}
