/*
 * Paints one page: the background bitmap stretched over the view, then every stored stroke, then
 * the live stroke on top. Each setter replaces its state and calls invalidate so onDraw repaints.
 * Strokes stay in stroke units and are scaled at draw time from the page size, so the same data
 * fits any view size.
 */
package com.welraria.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welraria.common.ZBStrokePoint;
import com.welraria.papercloud.model.StrokeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The stroke view of one page: the template bitmap under the finished strokes and the live one.
 * Stroke units are scaled to the view by the page size (a template unit is 80/3 stroke units).
 */
public class ZBCanvasFrame extends View {

    private Bitmap bitmap;
    private List<StrokeModel> strokes = new ArrayList<>();
    private StrokeModel liveStroke;
    /**
     * Starts at 1, not 0, so the scale never divides by zero before setPageSize is called.
     */
    private double pageWidth = 1;
    private double pageHeight = 1;
    /**
     * Shared by all strokes; drawOne sets colour and width for each before drawing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZBCanvasFrame(Context context) {
        this(context, null);
    }

    public ZBCanvasFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setPageSize(double pageWidth, double pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        invalidate();
    }

    public void drawStroke(StrokeModel strokeModel) {
        strokes.add(strokeModel);
        invalidate();
    }

    /**
     * Replaces the drawn strokes with the given ones.
     */
    public void drawStrokes(List<StrokeModel> strokeModels) {
        // Copied, so later changes to the caller's list do not change what is drawn.
        strokes = new ArrayList<>(strokeModels);
        invalidate();
    }

    /**
     * The stroke being written; null clears it.
     */
    public void drawPoint(StrokeModel strokeModel) {
        liveStroke = strokeModel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // A null source rect takes the whole bitmap, stretched to the view regardless of
            // aspect ratio.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // Page width 210 is 210 × 80 / 3 = 5600 stroke units; on a 1120 px wide view scaleX is
        // 0.2.
        float scaleX = (float) (getWidth() / (pageWidth * 80.0 / 3.0));
        float scaleY = (float) (getHeight() / (pageHeight * 80.0 / 3.0));
        for (StrokeModel strokeModel : strokes) {
            drawOne(canvas, strokeModel, scaleX, scaleY);
        }
        if (liveStroke != null) {
            drawOne(canvas, liveStroke, scaleX, scaleY);
        }
    }

    private void drawOne(Canvas canvas, StrokeModel strokeModel, float scaleX, float scaleY) {
        List<ZBStrokePoint> points = strokeModel.getPoints();
        if (points == null || points.size() == 0) {
            return;
        }
        paint.setColor(TextUtils.isEmpty(strokeModel.getC()) ? Color.BLACK : Color.parseColor(strokeModel.getC()));
        // Thickness follows the horizontal scale with a floor of 1.5 px: t = 5 at scaleX 0.2 is
        // 1.0, so 1.5 is used.
        paint.setStrokeWidth(Math.max(1.5f, strokeModel.getT() * scaleX));
        Path path = new Path();
        // The loop below lines to the first point again, so every point can go through it.
        path.moveTo(points.get(0).getX() * scaleX, points.get(0).getY() * scaleY);
        for (ZBStrokePoint point : points) {
            path.lineTo(point.getX() * scaleX, point.getY() * scaleY);
        }
        canvas.drawPath(path, paint);
    }
}
