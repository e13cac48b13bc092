package com.github.lguipeng.library.animcheckbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for the AnimCheckBox widget, which no registry serves: a check box drawn plainly (an
 * empty square, or a filled one with a tick) that a tap toggles. It has no animation.
 */
public class AnimCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onChange(boolean checked);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public AnimCheckBox(Context context) {
        this(context, null);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mPaint.setStrokeWidth(4);
    }

    @Override
    public boolean performClick() {
        setChecked(!mChecked);
        return super.performClick();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * The listener hears only real changes. Nothing is animated, so animate changes nothing.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (checked == mChecked) {
            return;
        }
        mChecked = checked;
        invalidate();
        if (mListener != null) {
            mListener.onChange(checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) - 4;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;

        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(mChecked ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawRect(left, top, left + size, top + size, mPaint);
        if (mChecked) {
            mPaint.setColor(Color.WHITE);
            canvas.drawLine(left + size * 0.2f, top + size * 0.5f, left + size * 0.42f, top + size * 0.72f, mPaint);
            canvas.drawLine(left + size * 0.42f, top + size * 0.72f, left + size * 0.8f, top + size * 0.3f, mPaint);
        }
    }
}
