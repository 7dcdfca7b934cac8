/*
 * Lists recognition errors in a dialog and lets the user erase or ignore each one, or erase all of
 * them or re-run recognition through PaintingActivity. The dialog holds the caller's list and
 * changes its models in place, so whoever owns the list sees each erase and ignore. Each change
 * redraws every row through showList, which hides models marked as ignored. number formats the
 * values shown here and in TableActivity.
 */
package com.welraria.papercloud.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraria.common.ZBDensityUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.view.activity.PaintingActivity;

import java.util.List;

/**
 * 识别错误列表：每项错误一行（页、行、列、数值、范围），可擦除或忽略；底部全部擦除、重新识别。
 * 忽略的项（isFiltration 1）不再显示。
 */
public class DialogDiscern extends Dialog {

    Context mcontext;
    private PaintingActivity paintingActivity;
    private List<DiscernModel> discernModelList;
    private LinearLayout ll_list;

    /**
     * init runs inside the constructor, so the list must be non-null when the dialog is built.
     */
    public DialogDiscern(Context context, int theme, PaintingActivity paintingActivity, List<DiscernModel> discernModelList) {
        super(context, theme);
        this.mcontext = context;
        this.paintingActivity = paintingActivity;
        this.discernModelList = discernModelList;
        init();
    }

    public void init() {
        View rootview = LayoutInflater.from(mcontext).inflate(R.layout.dialog_discern, null);
        setContentView(rootview);
        ll_list = rootview.findViewById(R.id.ll_list);
        rootview.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootview.findViewById(R.id.tv_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither bottom button dismisses the dialog here; PaintingActivity decides what
                // follows.
                paintingActivity.deleteAllErrorStroke();
            }
        });
        rootview.findViewById(R.id.tv_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintingActivity.againDiscern();
            }
        });
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full width less 20 dp of decor padding on each side. setAttributes comes after the width
        // change so that the change applies.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        int padding = ZBDensityUtil.dip2px(mcontext, 20.0F);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(padding, 0, padding, 0);
        dialogWindow.setAttributes(lp);
        showList();
    }

    public void setDiscernModelList(List<DiscernModel> discernModelList) {
        this.discernModelList = discernModelList;
        // Replaces the list and redraws at once, so new results show without building a new
        // dialog.
        showList();
    }

    private void showList() {
        // Every call rebuilds all rows from scratch, so no row shows a model state older than the
        // latest change.
        ll_list.removeAllViews();
        for (DiscernModel discernModel : discernModelList) {
            // Ignored items stay in the list but get no row.
            if (discernModel.getIsFiltration() == 1) {
                continue;
            }
            View item = LayoutInflater.from(mcontext).inflate(R.layout.item_discern, ll_list, false);
            ((TextView) item.findViewById(R.id.tv_position)).setText("第" + discernModel.getPageNum() + "页 第" + discernModel.getRowNum() + "行 第" + discernModel.getColumnNum() + "列");
            ((TextView) item.findViewById(R.id.tv_value)).setText(number(discernModel.getChangeValue()));
            ((TextView) item.findViewById(R.id.tv_range)).setText("[" + number(discernModel.getMinValue()) + "," + number(discernModel.getMaxValue()) + "]");
            item.findViewById(R.id.tv_erase).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 擦除该格的笔迹并清空其数值
                    paintingActivity.eraserData(discernModel);
                    // The model is reset after the activity has erased its strokes. The row stays
                    // and now shows an empty value, because number(null) returns "".
                    discernModel.setIsChange(0);
                    discernModel.setChangeValue(null);
                    showList();
                }
            });
            item.findViewById(R.id.tv_ignore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the item as ignored, and the redraw then drops its row.
                    discernModel.setIsFiltration(1);
                    showList();
                }
            });
            ll_list.addView(item);
        }
    }

    public static String number(Double value) {
        if (value == null) {
            return "";
        }
        // Whole numbers lose the fraction: 3.0 gives "3" and 2.5 gives "2.5". NaN is never equal
        // to its floor, so it gives "NaN".
        if (value == Math.floor(value)) {
            return String.valueOf(value.longValue());
        }
        return String.valueOf(value);
    }
}
