// Stand-in for the maker's SDK: the background of a table row (a plain colour with a thin line at the bottom).
package com.elderen.android.sdk.shared.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public class PlainTableDrawable extends Drawable {

    private final Paint fill = new Paint();
    private final Paint line = new Paint();
    private final float lineWidth;

    private PlainTableDrawable(@ColorInt int color, float lineWidth) {
        fill.setColor(color);
        line.setColor(0x1F000000);
        this.lineWidth = lineWidth;
    }

    public static Drawable get(Context context, @ColorInt int color) {
        return new PlainTableDrawable(color, Math.max(1f, context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, fill);
        canvas.drawRect(bounds.left, bounds.bottom - lineWidth, bounds.right, bounds.bottom, line);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
