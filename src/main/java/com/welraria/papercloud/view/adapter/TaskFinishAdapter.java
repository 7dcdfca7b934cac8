/*
 * Binds the page numbers of one finished task to full-page image rows. Each bind first asks
 * SignImage for a page image stored under this task id and page. If there is none, it downloads
 * the page's @height image and stores the result in SignImage, so a later bind of the same page
 * skips the download.
 */
package com.welraria.papercloud.view.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.util.SignImage;

import java.util.List;

public class TaskFinishAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    String taskId;

    public TaskFinishAdapter(List<Integer> data, String taskId) {
        super(R.layout.item_taskfinish, data);
        this.taskId = taskId;
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        ImageView ivBitmap = helper.getView(R.id.iv_bitmap);
        // A row bound to another page drops that page's image, and a download is set only while
        // the row still shows its page.
        if (!item.equals(ivBitmap.getTag())) {
            ivBitmap.setImageDrawable(null);
            ivBitmap.setTag(item);
        }
        SignImage.PageImage pageImage = SignImage.getPageImageMap(taskId, item);
        if (pageImage != null) {
            // A stored page image is shown straight away, with no request.
            ivBitmap.setImageBitmap(pageImage.getSignBitmap());
        } else {
            String url = MyApp.getServerUrl() + "/htPaperCloudFile/taskFinishFile/imgs/" + taskId + "/" + item + "@height.png";
            ZBBitmapUtil.setBitmapToImageView(url, null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                @Override
                public void onBitmapGetFinish(Bitmap bitmap) {
                    // The result is stored even when the row has moved on to another page, so the
                    // map fills for that page either way.
                    SignImage.setPageImageMap(taskId, item, bitmap);
                    if (item.equals(ivBitmap.getTag())) {
                        ivBitmap.setImageBitmap(bitmap);
                    }

                }
            });
        }
    }
}
