/*
 * A custom view that draws an anti-aliased disc in one fixed color, as wide as the view.
 */
package com.github.lanvario.job.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View {
    private final Paint drawPaint;
    private float size;

    private static final String COLOR_HEX = "#E74300";

    public CircleView(Context context) {
        super(context);
        drawPaint = new Paint();
        drawPaint.setColor(Color.parseColor(COLOR_HEX));
        drawPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is half the canvas width using integer division, so a width of 101 gives 50;
        // the centre sits at (size, size), so in a taller view the disc sits at the top.
        size = canvas.getWidth()/2;

        canvas.drawCircle(this.size, this.size, this.size, drawPaint);

    }


}
