package com.galrator.cloudeftpossdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The strokes of a signature, as a Path that can be written with ObjectOutputStream.
 * Path keeps its geometry natively and is not Serializable, so every stroke is also kept here
 * as its x,y pairs, and the Path is rebuilt from them when the object is read back.
 */
public class SignaturePath extends Path implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Width of the signature lines, in pixels. */
    private static final float STROKE_WIDTH = 5f;

    /** Space left around the strokes in the bitmap. */
    private static final int MARGIN = 10;

    /** One array per stroke: x0, y0, x1, y1, ... */
    private ArrayList<float[]> strokes = new ArrayList<>();

    /** posReference of the transaction the signature was taken for. */
    private String posReference;

    public SignaturePath() {
        super();
    }

    /**
     * Starts a new stroke at (x, y).
     */
    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        strokes.add(new float[] {x, y});
    }

    /**
     * Continues the current stroke to (x, y). A stroke must have been started with moveTo.
     */
    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        int last = strokes.size() - 1;
        float[] stroke = Arrays.copyOf(strokes.get(last), strokes.get(last).length + 2);
        stroke[stroke.length - 2] = x;
        stroke[stroke.length - 1] = y;
        strokes.set(last, stroke);
    }

    public String getPosReference() {
        return posReference;
    }

    public void setPosReference(String posReference) {
        this.posReference = posReference;
    }

    /**
     * Draws the strokes black on white, in a bitmap just large enough for them plus a margin.
     */
    public Bitmap getBitmap() {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (float[] stroke : strokes) {
            for (int i = 0; i < stroke.length; i += 2) {
                left = Math.min(left, stroke[i]);
                right = Math.max(right, stroke[i]);
                top = Math.min(top, stroke[i + 1]);
                bottom = Math.max(bottom, stroke[i + 1]);
            }
        }
        // With no strokes the bitmap is the margin alone, left blank.
        if (strokes.isEmpty()) {
            left = top = right = bottom = 0;
        }

        int width = (int) Math.ceil(right - left) + 2 * MARGIN;
        int height = (int) Math.ceil(bottom - top) + 2 * MARGIN;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(MARGIN - left, MARGIN - top);
        canvas.drawPath(this, newPaint());
        return bitmap;
    }

    /**
     * The paint signatures are drawn with, on screen and in the bitmap.
     */
    public static Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
        return paint;
    }

    /**
     * Reads the strokes and posReference, then replays the strokes into the Path, which
     * deserialization leaves empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] stroke : strokes) {
            super.moveTo(stroke[0], stroke[1]);
            for (int i = 2; i < stroke.length; i += 2) {
                super.lineTo(stroke[i], stroke[i + 1]);
            }
        }
    }
}
