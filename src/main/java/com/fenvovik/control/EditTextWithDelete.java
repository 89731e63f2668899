/*
 * init builds the mark as a drawable painted in code and hooks a TextWatcher. After every edit,
 * updateMark puts the mark in the right compound-drawable slot when there is text and removes it
 * when the field is empty. onTouchEvent checks that slot to decide whether a release clears the
 * field. Both constructors run init.
 */
package com.fenvovik.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that shows a clear mark on its right while it holds text; tapping the mark empties it.
 */
public class EditTextWithDelete extends EditText {

    private Drawable mark;

    public EditTextWithDelete(Context context) {
        super(context);
        init();
    }

    public EditTextWithDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 18 density-independent pixels; at density 2 this is 36 pixels.
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        // A grey disc with a white cross.
        ShapeDrawable d = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // getWidth here is the Shape's width, taken from the drawable's bounds. With 36
                // pixels, the radius is 18, the cross arms reach 9 from the centre, and the stroke
                // is 3.6 wide.
                float r = getWidth() / 2, c = r / 2;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFBBBBBB);
                canvas.drawCircle(r, r, r, paint);
                paint.setColor(0xFFFFFFFF);
                paint.setStrokeWidth(r / 5);
                canvas.drawLine(r - c, r - c, r + c, r + c, paint);
                canvas.drawLine(r + c, r - c, r - c, r + c, paint);
            }
        });
        d.setIntrinsicWidth(size);
        d.setIntrinsicHeight(size);
        // setCompoundDrawables uses the bounds as given, so without this the mark would have zero
        // size.
        d.setBounds(0, 0, size, size);
        mark = d;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateMark();
            }
        });
        // Covers text set by the superclass constructor, which runs before the watcher is added.
        updateMark();
    }

    private void updateMark() {
        Drawable[] ds = getCompoundDrawables();
        // The left, top and bottom drawables are passed back unchanged; only the right slot is
        // replaced.
        setCompoundDrawables(ds[0], ds[1], length() > 0 ? mark : null, ds[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release over the right-hand area that holds the mark clears the text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == mark
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
