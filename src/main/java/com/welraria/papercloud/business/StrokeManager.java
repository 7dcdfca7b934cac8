package com.welraria.papercloud.business;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.common.ZBStrokePoint;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.StrokeModel;

import java.util.List;

/**
 * Strokes of a task page on the server and their recognition. Calls block (but getPageImage): make them on a worker
 * thread. Refused calls return null or false.
 */
public class StrokeManager {

    public static boolean uploadStroke(String taskId, int pageNum, List<StrokeModel> strokes) {
        return HttpUtil.post("/stroke/upload", new JSONObject().fluentPut("taskId", taskId).fluentPut("pageNum", pageNum).fluentPut("strokes", strokes)) != null;
    }

    /** Marks the strokes with these start times erased (e = 1). */
    public static boolean deleteTaskStroke(String taskId, int pageNum, List<Long> st) {
        return HttpUtil.post("/stroke/delete", new JSONObject().fluentPut("taskId", taskId).fluentPut("pageNum", pageNum).fluentPut("st", st)) != null;
    }

    /** The page's strokes, live and erased. */
    public static List<StrokeModel> getPageStroke(String taskId, int pageNum) {
        JSONObject result = HttpUtil.get("/stroke/list?taskId=" + HttpUtil.encode(taskId) + "&pageNum=" + pageNum);
        return result == null ? null : result.getJSONArray("data").toJavaList(StrokeModel.class);
    }

    /** The recognised value of every check cell of every page of the task. */
    public static List<DiscernModel> getDiscernStroke(String taskId) {
        JSONObject result = HttpUtil.get("/stroke/discern?taskId=" + HttpUtil.encode(taskId));
        return result == null ? null : result.getJSONArray("data").toJavaList(DiscernModel.class);
    }

    /**
     * Draws the page's live strokes on a transparent bitmap of the page's size in stroke units times scale, on a
     * worker thread; cb gets it (null when refused) on the main thread.
     */
    public static void getPageImage(final String taskId, final int page, final double pageWidth, final double pageHeight, final float scale, final ZBBitmapUtil.BitmapGetFinishInterface cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<StrokeModel> strokes = getPageStroke(taskId, page);
                Bitmap bitmap = null;
                if (strokes != null) {
                    bitmap = Bitmap.createBitmap((int) (pageWidth * 80 / 3 * scale), (int) (pageHeight * 80 / 3 * scale), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.TRANSPARENT);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    for (StrokeModel stroke : strokes) {
                        if (stroke.getE() != 0 || stroke.getPoints().size() == 0) {
                            continue;
                        }
                        Path path = new Path();
                        ZBStrokePoint first = stroke.getPoints().get(0);
                        path.moveTo(first.getX() * scale, first.getY() * scale);
                        for (ZBStrokePoint point : stroke.getPoints()) {
                            path.lineTo(point.getX() * scale, point.getY() * scale);
                        }
                        paint.setColor(Color.parseColor(stroke.getC()));
                        paint.setStrokeWidth(Math.max(1f, stroke.getT() * scale));
                        canvas.drawPath(path, paint);
                    }
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBitmapGetFinish(result);
                    }
                });
            }
        }).start();
    }
}
