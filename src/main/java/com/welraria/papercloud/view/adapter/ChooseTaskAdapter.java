/*
 * Binds each TaskFileModel to a selectable task row in ChooseTaskActivity's list. The activity
 * owns the selection: convert reads the activity's selected item to set the checkbox, and a card
 * tap passes the row's item back through selectTask. Row colors depend on two things: whether the
 * current login name is among the item's create users, and which structure class name the item
 * has. Unfinished items also load a first-page template thumbnail asynchronously from the server,
 * guarded by the ImageView tag.
 */
package com.welraria.papercloud.view.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.view.activity.AActivityBase;
import com.welraria.papercloud.view.activity.ChooseTaskActivity;

import java.util.List;

public class ChooseTaskAdapter extends BaseQuickAdapter<TaskFileModel, BaseViewHolder> {

    /**
     * The owning activity is the source of the selected task and the receiver of card taps.
     * convert dereferences it on every bind, so it must be non-null.
     */
    ChooseTaskActivity chooseTaskActivity;

    public ChooseTaskAdapter(List<TaskFileModel> data, ChooseTaskActivity chooseTaskActivity) {
        // The base adapter inflates R.layout.item_choose_task for each row and shows the given
        // list.
        super(R.layout.item_choose_task, data);
        this.chooseTaskActivity = chooseTaskActivity;

    }

    @Override
    protected void convert(BaseViewHolder helper, TaskFileModel item) {
        TextView tvName = helper.getView(R.id.tv_name);
        TextView tvType = helper.getView(R.id.tv_type);
        TextView tvState = helper.getView(R.id.tv_state);
        TextView tvOperationName = helper.getView(R.id.tv_operation_name);
        TextView tvFileName = helper.getView(R.id.tv_file_name);
        TextView tvNum = helper.getView(R.id.tv_num);
        LinearLayout llState = helper.getView(R.id.ll_state);
        ImageView ivUrl = helper.getView(R.id.iv_url);
        CardView cardView = helper.getView(R.id.card_view);
        CheckBox ckIsSelected = helper.getView(R.id.ck_is_selected);
        // The comparison uses identity (==), not equals, so only the exact object the activity
        // holds is checked; a different object with the same data shows unchecked. Both branches
        // set the checkbox because a recycled row keeps the previous row's state.
        if (chooseTaskActivity.getSelectedTaskFileModel() == item) {
            ckIsSelected.setChecked(true);
        } else {
            ckIsSelected.setChecked(false);
        }
        // UserManager.currentUserInfo and the item's create users must be non-null before the list
        // binds. Matching items get blue state text, black file name and the square border; others
        // get gray text and the gray border. The state box is made visible in both branches.
        if(item.getCreateUsers().contains(UserManager.currentUserInfo.getLoginName())){
            llState.setVisibility(View.VISIBLE);
            tvState.setTextColor(MyApp.getInstance().getColor(R.color.blue));
            llState.setBackgroundResource(R.drawable.border_square);
            tvFileName.setTextColor(MyApp.getInstance().getColor(R.color.black));
        }else {
            llState.setVisibility(View.VISIBLE);
            tvState.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
            tvFileName.setTextColor(MyApp.getInstance().getColor(R.color.text_gray));
            llState.setBackgroundResource(R.drawable.border_gray);
        }
        tvType.setText(item.getStructureClassName());
        // A new listener is built on each bind and captures this bind's item. A recycled card
        // therefore always reports the task it currently shows.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTaskActivity.selectTask(item);
            }
        });
        tvName.setText(item.getStructureName());
        tvOperationName.setText(item.getOperationName());
        tvFileName.setText(item.getFileName());
        // Colors are read from the top activity's resources, so one must exist while binding.
        // equals is called on the class name, so it must be non-null. A name outside these five
        // strings leaves the label with whatever color and background the recycled view had.
        if (item.getStructureClassName().equals("管片预制")) {
            tvType.setTextColor(AActivityBase.getTopActivity().getResources().getColor(R.color.light_green));
            tvType.setBackgroundResource(R.drawable.border_light_green);
        } else if (item.getStructureClassName().equals("A类浅埋环")) {
            tvType.setTextColor(AActivityBase.getTopActivity().getResources().getColor(R.color.purple));
            tvType.setBackgroundResource(R.drawable.border_purple);

        } else if (item.getStructureClassName().equals("B类中埋环")) {
            tvType.setTextColor(AActivityBase.getTopActivity().getResources().getColor(R.color.light_blue));
            tvType.setBackgroundResource(R.drawable.border_blue);
        } else if (item.getStructureClassName().equals("C类深埋环")) {
            tvType.setTextColor(AActivityBase.getTopActivity().getResources().getColor(R.color.orange));
            tvType.setBackgroundResource(R.drawable.border_orange);
        } else if (item.getStructureClassName().equals("负环")) {
            tvType.setTextColor(AActivityBase.getTopActivity().getResources().getColor(R.color.silver));
            tvType.setBackgroundResource(R.drawable.border_silver);
        }
        // mutate gives this view its own drawable state. Alpha 20 of 255 then tints only this
        // label's background, not other views sharing the same resource.
        tvType.getBackground().mutate().setAlpha(20);
        // INVISIBLE hides a single-page count but keeps its space, so the row layout does not
        // shift between one-page and multi-page items.
        if (item.getPageCount() == 1) {
            tvNum.setVisibility(View.INVISIBLE);
        } else {
            tvNum.setVisibility(View.VISIBLE);
        }
        tvNum.setText("共" + item.getPageCount() + "页");
        // A row bound to another task drops that task's thumbnail. The first-page template
        // thumbnail is requested only for unfinished items (isFinish 0), and is set only while the
        // row still shows its item.
        if (ivUrl.getTag() != item) {
            ivUrl.setImageDrawable(null);
            ivUrl.setTag(item);
        }
        if (item.getIsFinish() == 0) {
            ZBBitmapUtil.setBitmapToImageView(MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/" + item.getTemplateId() + "/1@low.png", null, new ZBBitmapUtil.BitmapGetFinishInterface() {
                @Override
                public void onBitmapGetFinish(Bitmap bitmap) {
                    if (bitmap == null || ivUrl.getTag() != item) {
                        return;
                    }
                    // The bitmap is halved before display. For example, 400x300 becomes 200x150;
                    // integer division rounds down, so a width of 301 gives 150.
                    bitmap = ZBBitmapUtil.resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    ivUrl.setImageBitmap(bitmap);
                }
            });
        }
    }
}
