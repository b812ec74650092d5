/*
 * Draws a two-channel (L and R) horizontal level meter from raw amplitudes kept in public fields.
 * Each onDraw eases the displayed levels and peak markers toward the targets. It then lays out
 * both rows from the view size and calls drawChannel for each, which maps amplitudes to bar widths
 * through amplitudeToFraction. Redraws keep being requested until everything has decayed near
 * zero. onSizeChanged rebuilds the green-to-red gradient that fills the bars.
 */
package com.velrivan.reccoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DrawableHelper;

public class LevelMeterView extends View {
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF meterRect = new RectF();
    public final Drawable micIcon;

    /**
     * Target levels hold the latest input. The display and peak levels are the smoothed values
     * actually drawn, and they are updated once per frame.
     */
    public float targetLeftLevel;
    public float targetRightLevel;
    public float displayLeftLevel;
    public float displayRightLevel;
    public float peakLeftLevel;
    public float peakRightLevel;
    /**
     * Wall-clock time in milliseconds until which the CLIP label stays visible.
     */
    public long clipIndicatorUntilMillis;
    public LinearGradient gradient;

    public LevelMeterView(Context context) {
        this(context, null);
    }

    public LevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;

        trackPaint.setColor(0x22FFFFFF);

        peakPaint.setColor(0xFFFFFFFF);

        labelPaint.setColor(0xFF93A0B0);
        labelPaint.setTextSize(11 * density);

        clipPaint.setColor(0xFFE53935);
        clipPaint.setTextSize(11 * density);
        clipPaint.setFakeBoldText(true);
        clipPaint.setTextAlign(Paint.Align.RIGHT);

        Drawable icon = DrawableHelper.loadDrawable(context, R.drawable.ic_mic);
        if (icon != null) {
            // mutate gives this view its own drawable state, so the tint does not change other
            // users of the same resource.
            icon = icon.mutate();
            icon.setTint(0xFF93A0B0);
        }
        micIcon = icon;
    }

    // Maps an amplitude onto 0..1 across the -60 dB..0 dB range.
    public static float amplitudeToFraction(float amplitude) {
        // Zero and negative amplitudes stop here because log10 is undefined for them. For example,
        // 0.1 gives -20 dB and (-20+60)/60 ≈ 0.667, while 0.001 is exactly -60 dB and maps to 0.
        if (amplitude <= 0f) return 0f;
        double db = Math.log10(amplitude) * 20.0;
        if (db < -60.0) return 0f;
        return Math.max(0f, Math.min(1f, (float) ((db + 60.0) / 60.0)));
    }

    public final void drawChannel(Canvas canvas, float top, float left, float width, float height,
                             float targetLevel, float peakLevel, String label,
                             float iconSize, float iconGap) {
        float density = getResources().getDisplayMetrics().density;
        float cornerRadius = height / 2f;
        float barCenterY = top + height / 2f;
        // Ascent is negative, so subtracting half of ascent plus descent puts the baseline where
        // the text is vertically centered on the bar.
        float labelCenterY = barCenterY - (labelPaint.ascent() + labelPaint.descent()) / 2f;
        // The icon is always drawn at the view's left edge, and the label starts iconGap to its
        // right.
        int iconLeft = 0;
        if (micIcon != null) {
            int iconTop = Math.round(barCenterY - iconSize / 2f);
            micIcon.setBounds(iconLeft, iconTop, iconLeft + Math.round(iconSize),
                    iconTop + Math.round(iconSize));
            micIcon.draw(canvas);
        }
        canvas.drawText(label, iconLeft + iconGap, labelCenterY, labelPaint);

        meterRect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(meterRect, cornerRadius, cornerRadius, trackPaint);

        float fillWidth = amplitudeToFraction(targetLevel) * width;
        if (fillWidth > 0f) {
            // The shader is cleared after the fill so that levelPaint carries no gradient outside
            // it.
            levelPaint.setShader(gradient);
            meterRect.set(left, top, left + fillWidth, top + height);
            canvas.drawRoundRect(meterRect, cornerRadius, cornerRadius, levelPaint);
            levelPaint.setShader(null);
        }

        float peakX = left + amplitudeToFraction(peakLevel) * width;
        // Peaks within 1 px of the meter's left edge are skipped. The marker is 1.5 dp wide and
        // ends exactly at the peak position.
        if (peakX > left + 1f) {
            canvas.drawRect(peakX - 1.5f * density, top, peakX, top + height, peakPaint);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Levels rise at once and fall back smoothly; peaks decay slowly.
        displayLeftLevel = targetLeftLevel >= displayLeftLevel
                ? targetLeftLevel : (targetLeftLevel - displayLeftLevel) * 0.25f + displayLeftLevel;
        // A falling level moves a quarter of the way down each frame: target 0.2 under display 0.6
        // gives 0.5, then 0.425 on the next frame.
        displayRightLevel = targetRightLevel >= displayRightLevel
                ? targetRightLevel : (targetRightLevel - displayRightLevel) * 0.25f + displayRightLevel;
        // Peaks jump up to the target, and otherwise shrink by 8% per frame: 1.0, then 0.92, then
        // 0.846.
        peakLeftLevel = Math.max(targetLeftLevel, peakLeftLevel * 0.92f);
        peakRightLevel = Math.max(targetRightLevel, peakRightLevel * 0.92f);

        float density = getResources().getDisplayMetrics().density;
        float channelGap = 6 * density;
        // Two equal rows share the height minus one gap. A 60 px view at density 2 gives (60-12)/2
        // = 24 px per row.
        float channelHeight = (getHeight() - channelGap) / 2f;
        float iconSize = 14 * density;
        float iconGap = micIcon != null ? iconSize + 3 * density : 0f;
        // Both meters start after the icon, the width of "L" and a 10 dp margin. They leave room
        // on the right for the CLIP label, so the two rows line up.
        float meterLeft = iconGap + labelPaint.measureText("L") + 10 * density;
        float clipReserve = clipPaint.measureText("CLIP") + 10 * density;
        float meterWidth = getWidth() - meterLeft - clipReserve;

        drawChannel(canvas, 0f, meterLeft, meterWidth, channelHeight,
                displayLeftLevel, peakLeftLevel, "L", iconSize, iconGap);
        drawChannel(canvas, channelHeight + channelGap, meterLeft, meterWidth, channelHeight,
                displayRightLevel, peakRightLevel, "R", iconSize, iconGap);

        if (System.currentTimeMillis() < clipIndicatorUntilMillis) {
            float clipCenterY = getHeight() / 2f
                    - (clipPaint.ascent() + clipPaint.descent()) / 2f;
            // With right alignment, getWidth() is the label's right edge. The label is centered on
            // the whole view, between the two rows.
            canvas.drawText("CLIP", getWidth(), clipCenterY, clipPaint);
        }

        // The smoothing only approaches zero, so this threshold is what ends the redraw loop.
        if (displayLeftLevel > 0.002f || displayRightLevel > 0.002f
                || peakLeftLevel > 0.002f || peakRightLevel > 0.002f) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The gradient spans the full view width rather than only the meter. Colors change at 55%
        // and 80% of that width.
        gradient = new LinearGradient(
                0f,
                0f,
                width,
                0f,
                new int[]{
                        0xFF3DDC84,
                        0xFF9CCC65,
                        0xFFFFD54F,
                        0xFFFF5252
                },
                new float[]{
                        0f,
                        0.55f,
                        0.80f,
                        1f
                },
                Shader.TileMode.CLAMP
        );
    }
}
