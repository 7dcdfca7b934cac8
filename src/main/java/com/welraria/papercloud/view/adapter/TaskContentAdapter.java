/*
 * Binds the files of one operation to home-page task rows. Each row takes one of four styles from
 * two tests: whether the current login name is among the item's create users, and whether isFinish
 * is 0. Unfinished items show the first template page, and finished ones show the first page of
 * the finished task. A successfully downloaded, halved bitmap is cached on item.bitmap for later
 * binds. A download starts only when nothing is cached and the fragment's current UUID equals the
 * one this adapter was built with, and the GIF spinner shows while it runs.
 */
package com.welraria.papercloud.view.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.TaskModel;
import com.welraria.papercloud.view.fragment.HomePageFragment;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class TaskContentAdapter extends BaseQuickAdapter<TaskModel.OperationListDTO.FileListDTO, BaseViewHolder> {
    /**
     * This value is compared with homePageFragment.getUuId() on every bind. While they differ, no
     * downloads start and rows show only item.bitmap, which may be null and then leaves the image
     * empty.
     */
    String taskModelUUID;
    HomePageFragment homePageFragment;

    public TaskContentAdapter(List<TaskModel.OperationListDTO.FileListDTO> data, String taskModelUUID, HomePageFragment homePageFragment) {
        super(R.layout.item_task_content, data);
        this.taskModelUUID = taskModelUUID;
        this.homePageFragment = homePageFragment;

    }

    @Override
    protected void convert(BaseViewHolder helper, TaskModel.OperationListDTO.FileListDTO item) {
        TextView tvTitle = helper.getView(R.id.tv_title);
        TextView tvState = helper.getView(R.id.tv_state);
        GifImageView gvImage = helper.getView(R.id.gv_image);
        LinearLayout llState = helper.getView(R.id.ll_state);
        TextView tvNum = helper.getView(R.id.tv_num);
        tvTitle.setText(item.getFileName());
        ImageView ivOne = helper.getView(R.id.iv_url);
        // A row bound to another file drops its image and spinner, and a download is shown only
        // while the row still shows its item.
        if (ivOne.getTag() != item) {
            ivOne.setImageDrawable(null);
            ivOne.setTag(item);
        }
        // The spinner is hidden on every bind and shown again below only in a branch that starts a
        // download.
        gvImage.setVisibility(View.GONE);
        tvNum.setText("共" + item.getPageCount() + "页");
        // UserManager.currentUserInfo and the item's create users must be non-null. This test
        // picks the outer pair of cases, and isFinish picks the inner one.
        if (item.getCreateUsers().contains(UserManager.currentUserInfo.getLoginName())) {
            if (item.getIsFinish() == 0) {
                // Only a successful download ever sets item.bitmap, so a failed one leaves it null
                // and the next bind with a matching UUID tries again.
                if (item.bitmap == null && homePageFragment.getUuId().equals(taskModelUUID)) {
                    gvImage.setVisibility(View.VISIBLE);
                    ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/" + item.getTemplateId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                        @Override
                        public void onBitmapGetFinish(Bitmap bitmap) {
                            // When the row has been rebound, the callback returns before touching
                            // the spinner. The newer bind has already set the spinner for its own
                            // item.
                            if (ivOne.getTag() != item) {
                                return;
                            }
                            if (bitmap == null) {
                                // The failure image is shown but not cached, so the file is
                                // fetched again on a later bind.
                                ivOne.setImageResource(R.mipmap.image_load_fail);
                            } else {
                                bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                ivOne.setImageBitmap(bitmap);
                                // The halved bitmap is stored on the item. For example, a 400x600
                                // download is cached as 200x300 and reused without another
                                // request.
                                item.bitmap = bitmap;
                            }
                            gvImage.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ivOne.setImageBitmap(item.bitmap);
                }
                tvState.setText("待填报");
                // For the user's own unfinished files, canDo 0 gives gray text with the gray
                // border; any other value gives blue state text, black title and the square
                // border.
                if (item.getCanDo() == 0) {
                    llState.setVisibility(View.VISIBLE);
                    tvState.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
                    tvTitle.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
                    llState.setBackgroundResource(R.drawable.border_gray);
                } else {
                    llState.setVisibility(View.VISIBLE);
                    tvState.setTextColor(MyApp.getInstance().getColor(R.color.blue));
                    llState.setBackgroundResource(R.drawable.border_square);
                    tvTitle.setTextColor(MyApp.getInstance().getColor(R.color.black));
                }
            } else {
                // Finished files use the finished-file path keyed by task id instead of the
                // template path keyed by template id.
                if (item.bitmap == null && homePageFragment.getUuId().equals(taskModelUUID)) {
                    gvImage.setVisibility(View.VISIBLE);
                    ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/taskFinishFile/imgs/" + item.getTaskId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                        @Override
                        public void onBitmapGetFinish(Bitmap bitmap) {
                            if (ivOne.getTag() != item) {
                                return;
                            }
                            if (bitmap == null) {
                                ivOne.setImageResource(R.mipmap.image_load_fail);
                            } else {
                                bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                ivOne.setImageBitmap(bitmap);
                                item.bitmap = bitmap;
                            }
                            gvImage.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ivOne.setImageBitmap(item.bitmap);
                }
                tvState.setText("已填报");
                // For finished files the state box is hidden, while the state text is still set
                // and colored red.
                llState.setVisibility(View.GONE);
                tvState.setTextColor(MyApp.getInstance().getColor(R.color.red));
                tvTitle.setTextColor(MyApp.getInstance().getColor(R.color.black));
            }
        } else {
            // Files without the current user get gray styling whatever their canDo value is.
            if (item.getIsFinish() == 0) {
                if (item.bitmap == null && homePageFragment.getUuId().equals(taskModelUUID)) {
                    gvImage.setVisibility(View.VISIBLE);
                    ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/" + item.getTemplateId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                        @Override
                        public void onBitmapGetFinish(Bitmap bitmap) {
                            if (ivOne.getTag() != item) {
                                return;
                            }
                            if (bitmap == null) {
                                ivOne.setImageResource(R.mipmap.image_load_fail);
                            } else {
                                bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                ivOne.setImageBitmap(bitmap);
                                item.bitmap = bitmap;
                            }
                            gvImage.setVisibility(View.GONE);
                        }
                    });

                } else {
                    ivOne.setImageBitmap(item.bitmap);

                }
                tvState.setText("待他人填报");
                llState.setVisibility(View.VISIBLE);
                tvState.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
                tvTitle.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
                llState.setBackgroundResource(R.drawable.border_gray);
            } else {
                // The same finished-file download as the user's own finished case, caching on
                // success.
                if (item.bitmap == null && homePageFragment.getUuId().equals(taskModelUUID)) {
                    gvImage.setVisibility(View.VISIBLE);
                    ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/taskFinishFile/imgs/" + item.getTaskId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                        @Override
                        public void onBitmapGetFinish(Bitmap bitmap) {
                            if (ivOne.getTag() != item) {
                                return;
                            }
                            if (bitmap == null) {
                                ivOne.setImageResource(R.mipmap.image_load_fail);
                            } else {
                                bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                ivOne.setImageBitmap(bitmap);
                                item.bitmap = bitmap;
                            }
                            gvImage.setVisibility(View.GONE);
                        }
                    });
                } else {
                    ivOne.setImageBitmap(item.bitmap);
                }
                // Styled the same as the user's own finished files.
                tvState.setText("已填报");
                llState.setVisibility(View.GONE);
                tvState.setTextColor(MyApp.getInstance().getColor(R.color.red));
                tvTitle.setTextColor(MyApp.getInstance().getColor(R.color.black));
            }
        }
    }
}
