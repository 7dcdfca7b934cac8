/*
 * Draws one page of a task: the composed template image under that page's strokes. The constructor
 * starts a worker thread that fetches the saved strokes, which are merged into currentPageStrokes
 * on the UI thread. The bitmap may arrive through setBitmap before or after the view exists. Each
 * path draws only when the canvas is there, and onCreateView replays whatever is already held, so
 * the order of arrival does not matter.
 */
package com.welraria.papercloud.view.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welraria.control.ZBCanvasFrame;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.util.EraserLayout;
import com.welraria.papercloud.view.activity.PaintingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One page of PaintingActivity: page is its 1-based number in the task, showPage the template page
 * it shows (its original page for an extra page), pageId the extra page's id ("" for template
 * pages). Its saved strokes are loaded from the server when it is made.
 */
public class DrawPaintFragment extends Fragment {

    private PaintingActivity paintingActivity;
    private int page;
    private int showPage;
    private String pageId;
    private Bitmap bitmap;
    private ZBCanvasFrame zbCanvasFrame;

    public EraserLayout eraser_layout;
    public List<StrokeModel> currentPageStrokes = new ArrayList<>();

    /**
     * Loading starts in the constructor, so paintingActivity and its currentTask must be set
     * before any page is built.
     */
    public DrawPaintFragment(PaintingActivity paintingActivity, int page, int showPage, String pageId) {
        this.paintingActivity = paintingActivity;
        this.page = page;
        this.showPage = showPage;
        this.pageId = pageId;
        getData();
    }

    public int getPage() {
        return page;
    }

    public int getShowPage() {
        return showPage;
    }

    public String getPageId() {
        return pageId;
    }

    public ZBCanvasFrame getZbCanvasFrame() {
        return zbCanvasFrame;
    }

    /**
     * The composed template image; kept until the view exists.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Before onCreateView the bitmap is only held, and onCreateView applies it.
        if (zbCanvasFrame != null) {
            zbCanvasFrame.setBitmap(bitmap);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draw_paint, container, false);
        zbCanvasFrame = view.findViewById(R.id.zb_canvas_frame);
        eraser_layout = view.findViewById(R.id.eraser_layout);
        // The canvas is sized from the task's page width and height before anything is drawn on
        // it.
        zbCanvasFrame.setPageSize(paintingActivity.currentTask.getPageWidth(), paintingActivity.currentTask.getPageHeight());
        eraser_layout.setDrawPaintFragment(this, paintingActivity.currentTask);
        if (bitmap != null) {
            zbCanvasFrame.setBitmap(bitmap);
        }
        // Draws the strokes that loaded before the view existed.
        drawLiveStrokes();
        return view;
    }

    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched by the page's number in the task, not by showPage.
                List<StrokeModel> strokeModels = StrokeManager.getPageStroke(paintingActivity.currentTask.getTaskId(), page);
                paintingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the page with only the strokes written so far.
                        if (strokeModels != null) {
                            // Strokes written while loading stay after the saved ones.
                            currentPageStrokes.addAll(0, strokeModels);
                            drawLiveStrokes();
                        }
                    }
                });
            }
        }).start();
    }

    private void drawLiveStrokes() {
        if (zbCanvasFrame != null) {
            // Only strokes whose E value is 0 are drawn. The others stay in the list but not on
            // the canvas.
            zbCanvasFrame.drawStrokes(currentPageStrokes.stream().filter(it -> it.getE() == 0).collect(Collectors.toList()));
        }
    }
}
