/*
 * Glide bitmap transformation that draws the source image as a rounded rectangle inset by
 * `margin`, then strokes a rounded border around the outer edge. The output keeps the source's
 * size. The pooled bitmap is drawn through a scaled shader, so one draw call both clips and
 * scales. `equals`, `hashCode` and `updateDiskCacheKey` all depend on the same four fields, so
 * transformations with equal settings share cache entries.
 */
package com.melmemex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * 圆角图片加边框：图片缩进margin后按圆角绘制，外圈画borderWidth宽、borderColor色的圆角边框
 */
public class BorderRoundTransformation extends BitmapTransformation {

    private static final String ID = "com.melmemex.image.BorderRoundTransformation";
    /**
     * These bytes begin the disk cache key, so keys from other transformations cannot collide with
     * this one.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;
    private final int borderWidth;
    private final int borderColor;
    private final int margin;

    /**
     * @param radius      外圈圆角半径(px)
     * @param borderWidth 边框宽度(px)
     * @param borderColor 边框颜色
     * @param margin      图片距离外边缘的距离(px)
     */
    public BorderRoundTransformation(Context context, int radius, int borderWidth, int borderColor, int margin) {
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Taken from Glide's pool at the source size. `outWidth` and `outHeight` do not change the
        // output.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Alpha is needed because the rounded corners and the margin stay transparent.
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);

        // The image is scaled into the rect left inside the margin.
        RectF imageRect = new RectF(margin, margin, width - margin, height - margin);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Scales the full bitmap into the inset rect. For example, 180 / 200 gives 0.9 on that
        // axis.
        matrix.setScale(imageRect.width() / width, imageRect.height() / height);
        // The scale is applied first, then the shift, so the scaled image starts at the rect's
        // top-left corner.
        matrix.postTranslate(imageRect.left, imageRect.top);
        shader.setLocalMatrix(matrix);
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imagePaint.setShader(shader);
        // The inner corners follow the outer ones, so the gap stays even all round.
        float innerRadius = Math.max(0, radius - margin);
        // The shader fills only the rounded rect, so pixels outside it stay transparent.
        canvas.drawRoundRect(imageRect, innerRadius, innerRadius, imagePaint);

        // A zero or negative width draws no border.
        if (borderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so the path sits half a border inside the edge.
            float half = borderWidth / 2f;
            // With a width of 4, half is 2, so the rect spans 2 to width minus 2 and the stroke's
            // outer edge meets the bitmap edge.
            RectF borderRect = new RectF(half, half, width - half, height - half);
            // The radius is shrunk by half the stroke so the stroke's outer curve keeps the full
            // radius. A radius of 20 gives 18.
            float borderRadius = Math.max(0, radius - half);
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BorderRoundTransformation)) {
            return false;
        }
        BorderRoundTransformation other = (BorderRoundTransformation) o;
        return radius == other.radius && borderWidth == other.borderWidth
                && borderColor == other.borderColor && margin == other.margin;
    }

    @Override
    public int hashCode() {
        // The id string's hash is mixed in with all four fields, matching the fields that `equals`
        // compares.
        int result = ID.hashCode();
        result = 31 * result + radius;
        result = 31 * result + borderWidth;
        result = 31 * result + borderColor;
        result = 31 * result + margin;
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Sixteen bytes hold the four ints at four bytes each, so any changed field changes the
        // disk key.
        messageDigest.update(ByteBuffer.allocate(16).putInt(radius).putInt(borderWidth).putInt(borderColor).putInt(margin).array());
    }
}
