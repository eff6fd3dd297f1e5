/*
 * Radio button whose background is a CornerBackground filled white when unchecked and red when
 * checked. onDraw picks the color from isChecked each time it runs, and onLayout sizes the
 * drawable to the button's own width and height.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CornerRadioButton extends RadioButton {
    private Rect bounds = new Rect();
    private CornerBackground fillDrawable;
    private int uncheckedColor = Color.WHITE;
    private int checkedColor = Color.RED;


    public CornerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillDrawable = new CornerBackground(uncheckedColor);
        setBackgroundDrawable(fillDrawable);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(isChecked()){
            fillDrawable.setColor(checkedColor);
        }else{
            fillDrawable.setColor(uncheckedColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are in local coordinates: a button laid out from left 10 to right 110 gets a
        // background 0 to 100 wide.
        bounds.set(0, 0, right - left, bottom - top);
        fillDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
