/*
 * Shows the template page that holds the signing area and, on confirm, submits the signature for
 * the task. The sign metadata and the recognised stroke list arrive as extras. The task itself is
 * read from the PaintingActivity still open below, so that activity must be alive when this one
 * starts. Submission runs on a worker thread and its result returns to the UI thread, where
 * success closes the screen.
 */
package com.welraria.papercloud.view.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.model.TemplateMetadataModel;

/**
 * 签章：显示签章区域所在页，确定后签章提交。任务取自正在填报的 PaintingActivity。
 */
public class SignActivity extends AActivityBase {

    private ImageView iv_sign;
    private TextView tv_name, tv_confirm;
    private TemplateMetadataModel sign;
    private String discernStrokeAllList;
    private TaskFileModel currentTask;

    public SignActivity() {
        super("签章");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        initView();
        // The sign metadata comes from the bundle that TableActivity puts with putExtras, and only
        // its page number is used here.
        sign = (TemplateMetadataModel) getIntent().getExtras().getSerializable("sign");
        discernStrokeAllList = getIntent().getStringExtra("discernStrokeAllList");
        // Precondition: a PaintingActivity must be open, because its currentTask is read here
        // rather than passed as an extra.
        currentTask = ((PaintingActivity) findActivity(PaintingActivity.class)).currentTask;
        tv_name.setText(currentTask.getFileName());
        String url = MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/" + currentTask.getTemplateId() + "/" + sign.getPageNum() + "@height.png";
        ZBBitmapUtil.setBitmapToImageView(url, iv_sign, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                // A null bitmap means no image was obtained, so the failure image is shown in its
                // place.
                if (bitmap == null) {
                    iv_sign.setImageResource(R.mipmap.image_load_fail);
                }
            }
        });
    }

    private void initView() {
        iv_sign = findViewById(R.id.iv_sign);
        tv_name = findViewById(R.id.tv_name);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Submits off the main thread, and the result is carried back to the UI
                        // thread below.
                        boolean isSign = TaskManager.signTask(currentTask.getTaskId(), discernStrokeAllList);
                        LogUtils.e("签章", currentTask.getTaskId(), isSign);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only success shows a toast and closes the screen; on a false
                                // result the screen stays open, so the user can tap confirm again.
                                if (isSign) {
                                    showToast("签章成功");
                                    finish();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
