/*
 * Each down or move touch moves a translucent red circle and tests the current page strokes of the
 * DrawPaintFragment given to setDrawPaintFragment, which must be called before anything is erased.
 * Strokes that are hit get flagged in that fragment's own list. Their st values go into the shared
 * delete map under a lock, and the fragment's canvas is redrawn with the strokes that remain.
 */
package com.welraria.papercloud.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welraria.common.ZBDensityUtil;
import com.welraria.common.ZBStrokePoint;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.view.fragment.DrawPaintFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Eraser overlay of one page. A touch shows a circle of the chosen size and erases the live strokes
 * with a point inside its square, bounds included, the way PaintingActivity.eraserData does: e = 1,
 * st queued in ZBPenManager.deleteStrokeMap under "taskId_page", the page redrawn from live strokes.
 */
public class EraserLayout extends FrameLayout {

    /**
     * Eraser diameter in pixels, used for both the circle and the hit square; 5 dp until setSize
     * changes it.
     */
    private int size;
    private View circle;
    private DrawPaintFragment drawPaintFragment;
    private TaskFileModel task;

    public EraserLayout(Context context) {
        this(context, null);
    }

    public EraserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = ZBDensityUtil.dip2px(context, 5);
        circle = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0x33FF0000);
        drawable.setStroke(2, Color.RED);
        circle.setBackground(drawable);
    }

    /**
     * Eraser diameter in pixels.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setDrawPaintFragment(DrawPaintFragment drawPaintFragment, TaskFileModel task) {
        this.drawPaintFragment = drawPaintFragment;
        this.task = task;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Adds the circle on the first touch only, since adding a view that already has a
            // parent throws.
            if (circle.getParent() == null) {
                addView(circle);
            }
            // New layout params on every event, so a size changed mid-gesture shows at once; the
            // offsets below centre the circle on the finger.
            circle.setLayoutParams(new LayoutParams(size, size));
            circle.setX(event.getX() - size / 2f);
            circle.setY(event.getY() - size / 2f);
            eraser(event.getX(), event.getY());
        }
        // Consumes every action so that later move events keep coming; the circle stays where the
        // finger lifted.
        return true;
    }

    private void eraser(float x, float y) {
        // Before the fragment is set, or before layout, a zero width or height would make the unit
        // factors below divide by zero.
        if (drawPaintFragment == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // View pixels to stroke units.
        double unitX = task.getPageWidth() * 80.0 / 3.0 / getWidth();
        // Example: pageWidth 210 and a 1050 px wide view give 210*80/3/1050 = 5.33 units per
        // pixel, so x 300 with size 30 spans left 1520 to right 1680.
        double unitY = task.getPageHeight() * 80.0 / 3.0 / getHeight();
        double left = (x - size / 2.0) * unitX;
        double right = (x + size / 2.0) * unitX;
        double top = (y - size / 2.0) * unitY;
        double bottom = (y + size / 2.0) * unitY;
        List<Long> deleteData = new ArrayList<>();
        for (StrokeModel strokeModel : drawPaintFragment.currentPageStrokes) {
            // Already erased strokes are skipped so their st is never queued twice.
            if (strokeModel.getE() != 0) {
                continue;
            }
            // The start point x1, y1 counts as a hit as well as every listed point.
            boolean isTouched = strokeModel.getX1() >= left && strokeModel.getX1() <= right && strokeModel.getY1() >= top && strokeModel.getY1() <= bottom;
            for (ZBStrokePoint point : strokeModel.getPoints()) {
                if (point.getX() >= left && point.getX() <= right && point.getY() >= top && point.getY() <= bottom) {
                    isTouched = true;
                    break;
                }
            }
            if (isTouched) {
                strokeModel.setE(1);
                deleteData.add(strokeModel.getSt());
            }
        }
        if (deleteData.size() == 0) {
            return;
        }
        // Key is taskId and page joined by an underscore, for example T1_3.
        String key = task.getTaskId() + "_" + drawPaintFragment.getPage();
        // Locks the map itself so this put and addAll do not interleave with other code that syncs
        // on the same object.
        synchronized (ZBPenManager.deleteStrokeMap) {
            if (!ZBPenManager.deleteStrokeMap.containsKey(key)) {
                ZBPenManager.deleteStrokeMap.put(key, new ArrayList<>());
            }
            ZBPenManager.deleteStrokeMap.get(key).addAll(deleteData);
        }
        drawPaintFragment.getZbCanvasFrame().drawStrokes(drawPaintFragment.currentPageStrokes.stream().filter(it -> it.getE() == 0).collect(Collectors.toList()));
    }
}
