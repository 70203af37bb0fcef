/*
 * Replaces the radio button's whole drawing. onDraw doesn't call super, so no standard button or
 * text appears, only a filled dot and, when checked, an outer ring, both in the text colour.
 */
package com.evrivex.manga.intlnew.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button drawn as a colour swatch: a dot in its colour, ringed when checked. The colour is
 * the button's text colour (android:textColor in the layout).
 */
public class ColorChooseRadioButton extends RadioButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorChooseRadioButton(Context context) {
        super(context);
    }

    public ColorChooseRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColorChooseCenterColor() {
        // Only the default colour of the text colour list is used, so checked or pressed colours
        // don't change the swatch.
        return getTextColors().getDefaultColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(getColorChooseCenterColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius * 0.6f, paint);
        if (isChecked()) {
            // For a 40 px square the radius is 20, the dot 12 and the stroke 3. The ring is
            // centred at 18.5, so its outer edge lands on 20, the view's edge.
            float stroke = radius * 0.15f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius - stroke / 2, paint);
        }
    }
}
