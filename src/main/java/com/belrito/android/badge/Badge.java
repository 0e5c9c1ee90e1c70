/*
 * Draws a round badge: a circle filled with one color, sized to the smaller side of its bounds,
 * with the text centered on it and an optional ring. The configuration is chained in order:
 * withTextColor creates a Config, withBorder sets the ring width, endConfig wraps the Config in a
 * Shape, and Shape.build makes a Badge for each text and fill color. Alpha and color filter
 * changes go to all three paints, so fill, ring and text fade or tint together.
 */
package com.belrito.android.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Round badge with centered text (initials), an optional border in a darker shade of the fill.
 * Built with Badge.withTextColor(..).withBorder(..).endConfig().build(text, color).
 */
public final class Badge extends Drawable {

    /** Text and border settings. */
    public static final class Config {
        private int textColor = Color.WHITE;
        private int borderWidth;

        /**
         * Returns the same Config so the calls can be chained; 0, the default, means no ring is
         * drawn.
         */
        public Config withBorder(int borderWidthPx) {
            this.borderWidth = borderWidthPx;
            return this;
        }

        /**
         * The Shape keeps this Config itself, not its values, so later changes to the Config apply
         * to badges built after them.
         */
        public Shape endConfig() {
            return new Shape(this);
        }
    }

    /** Builds the badge once text and fill color are known. */
    public static final class Shape {
        private final Config config;

        Shape(Config config) {
            this.config = config;
        }

        public Badge build(String text, int color) {
            return new Badge(text, color, config.textColor, config.borderWidth);
        }
    }

    private final String text;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderWidth;

    private Badge(String text, int color, int textColor, int borderWidth) {
        // A null text becomes empty, so draw never passes null to drawText.
        this.text = text == null ? "" : text;
        this.borderWidth = borderWidth;
        fillPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // Each channel of the ring color is scaled to 90% of the fill's; for example, a red
        // channel of 200 becomes 180.
        borderPaint.setColor(Color.rgb((int) (Color.red(color) * 0.9f), (int) (Color.green(color) * 0.9f),
                (int) (Color.blue(color) * 0.9f)));
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public static Config withTextColor(int textColor) {
        Config config = new Config();
        config.textColor = textColor;
        return config;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Bounds of 100 by 60 give a radius of 30, so the circle always fits the shorter side.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (borderWidth > 0) {
            // The stroke is centered on its path, so drawing at half the width inside keeps the
            // ring within the fill; radius 20 and width 4 draw at 18 and cover 16 to 20.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
        // The text height follows the badge size, at half its diameter.
        textPaint.setTextSize(radius);
        // The ascent is negative and the descent positive, so subtracting half their sum from the
        // center puts the middle of the glyphs on it; ascent -14 and descent 4 move the baseline 5
        // pixels below the center.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle stay transparent and setAlpha can
        // fade the whole badge.
        return PixelFormat.TRANSLUCENT;
    }
}
