/*
 * A FrameLayout that measures its height with the same constraint as its width, so it lays out as
 * a square whenever the width is fixed.
 */
package com.elderen.android.tsd.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    
    public SquareFrameLayout(Context context) {
        super(context);
    }
    
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice makes the height follow the width: an exact 300px width
        // yields a 300px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
