/*
 * Binds finished files to history rows. Each row shows the file name and a page count label, and
 * the count is visible only when there is more than one page. Each row also loads a first-page low
 * image of the finished task from the server, halves it and shows it.
 */
package com.welraria.papercloud.view.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.model.TaskModel;

import java.util.List;

public class HistoryContentAdapter extends BaseQuickAdapter<TaskModel.OperationListDTO.FileListDTO, BaseViewHolder> {
    public HistoryContentAdapter(List<TaskModel.OperationListDTO.FileListDTO> data) {
        // The base adapter inflates R.layout.item_history_content for each row.
        super(R.layout.item_history_content, data);

    }

    @Override
    protected void convert(BaseViewHolder helper, TaskModel.OperationListDTO.FileListDTO item) {
        TextView tvTitle = helper.getView(R.id.tv_title);
        TextView tvNum = helper.getView(R.id.tv_num);
        tvTitle.setText(item.getFileName());
        ImageView ivOne = helper.getView(R.id.iv_url);
        tvNum.setText("共" + item.getPageCount() + "页");
        if (item.getPageCount() > 1) {
            tvNum.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the count's space entirely, so single-page rows lay out without it.
            tvNum.setVisibility(View.GONE);
        }
        // A row bound to another file drops its thumbnail, and a download is set only while the
        // row still shows its item.
        if (ivOne.getTag() != item) {
            ivOne.setImageDrawable(null);
            ivOne.setTag(item);
        }
        // The path uses the file's task id under the finished-file images, page 1 in the low
        // variant.
        ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/taskFinishFile/imgs/" + item.getTaskId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                if (bitmap == null || ivOne.getTag() != item) {
                    return;
                }
                // The bitmap is halved before display. For example, 600x800 becomes 300x400.
                bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                ivOne.setImageBitmap(bitmap);
            }
        });


    }
}
