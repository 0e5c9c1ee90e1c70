package com.belrito.android.log;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Prepares avatar bitmaps for display: cropped to a circle, optionally with a border.
 */
public final class BitmapUtils {

    private static final int BORDER_WIDTH = 2;

    private BitmapUtils() {
    }

    /**
     * A new circular bitmap of the centre square of the source. With a border colour a ring of
     * that colour is drawn at the edge; null draws none.
     */
    public static Bitmap prepareForDisplay(Bitmap source, Integer borderColor) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (borderColor != null) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(BORDER_WIDTH);
            border.setColor(borderColor.intValue());
            canvas.drawCircle(radius, radius, radius - BORDER_WIDTH / 2f, border);
        }
        return output;
    }
}
