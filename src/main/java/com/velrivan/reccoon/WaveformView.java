/*
 * Draws a waveform from a ring buffer of 600 columns, each holding a maximum and a minimum level
 * and a highlight flag. writeIndex is the slot after the newest and sampleCount the number of
 * filled slots, so onDraw renders the newest sampleCount columns oldest first from left to right,
 * each as a vertical line between its min and max around the centre. Highlighted columns use a
 * separate paint.
 */
package com.velrivan.reccoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {

    private static final int CAPACITY = 600;

    public final float[] maxLevels = new float[CAPACITY];
    public final float[] minLevels = new float[CAPACITY];

    public final boolean[] highlighted = new boolean[CAPACITY];

    public int sampleCount;
    public int writeIndex;

    public final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(0xFF3DDC84);
        wavePaint.setStrokeWidth(Math.max(1f, density));
        highlightPaint.setColor(0xFFE53935);
        highlightPaint.setStrokeWidth(Math.max(1f, density));
        centerPaint.setColor(0x33FFFFFF);
        centerPaint.setStrokeWidth(Math.max(1f, density * 0.6f));
        backgroundPaint.setColor(0x14000000);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        canvas.drawRect(0, 0, width, height, backgroundPaint);
        float center = height / 2f;
        canvas.drawLine(0, center, width, center, centerPaint);

        // Levels are scaled to 92% of half the height, so a level of 1 stops just short of the
        // edge; columns keep a fixed width of width/600 even before the buffer fills.
        float halfAmplitude = center * 0.92f;
        float columnWidth = (float) width / CAPACITY;
        for (int column = 0; column < sampleCount; column++) {
            // Maps a column to its slot oldest first; e.g. with writeIndex 5 and a full buffer,
            // column 0 reads slot 5 and column 599 reads slot 4. Adding CAPACITY keeps the operand
            // non-negative before the modulo.
            int sampleIndex = (writeIndex - sampleCount + column + CAPACITY) % CAPACITY;
            float x = column * columnWidth + columnWidth / 2f;
            float top = center - maxLevels[sampleIndex] * halfAmplitude;
            float bottom = center - minLevels[sampleIndex] * halfAmplitude;
            canvas.drawLine(x, bottom, x, top, highlighted[sampleIndex] ? highlightPaint : wavePaint);
        }
    }
}
