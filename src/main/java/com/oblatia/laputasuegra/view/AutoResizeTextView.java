/*
 * Shrinks a TextView's font during layout until the text fits the inner box in both height and
 * line count. A change to the text or the view size sets a flag. The next onLayout then steps the
 * size down one pixel at a time, measuring each try with a StaticLayout, and stops at 8 sp. The
 * text never grows back by itself; reAdjust restores the size read at construction.
 */
package com.oblatia.laputasuegra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text until it fits its box. The size it starts with is the one
 * reAdjust goes back to.
 */
public class AutoResizeTextView extends AppCompatTextView {

    // In sp.
    private static final float MIN_TEXT_SIZE = 8;

    /**
     * A pixel size, read right after super, so it already includes any size set through
     * attributes.
     */
    private float startTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        startTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startTextSize = getTextSize();
    }

    /**
     * Goes back to the starting size; call it before setting new text.
     */
    public void reAdjust() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Resizes only after new bounds, new text or a size change, so a layout with nothing new
        // keeps the current size.
        if (changed || needsResize) {
            needsResize = false;
            // The inner box leaves out padding and compound drawables. A view 200 px wide with 10
            // px on each side leaves 180.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            if (width > 0 && height > 0 && getText().length() > 0) {
                float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
                float size = getTextSize();
                // Counts down whole pixels from the current size. For a 48 px font on a density-2
                // screen, where 8 sp is 16 px, that is at most 32 tries.
                while (size > minSize && !fits(size, width, height)) {
                    size--;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    private boolean fits(float size, int width, int height) {
        // Measures with a copy of the paint, so trying a size never changes the view's own text
        // size.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // The text fits only if the laid-out height and the number of lines both stay within their
        // limits.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}
